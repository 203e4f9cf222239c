/*
 * Gathers HTTP request data from a request object typed only as Object, by calling its methods
 * through reflection. For each request class, a ClassValue initializer looks up seven named
 * methods and builds an accessor that holds them, or null if any one is missing. getRequestInfo
 * then invokes those methods on a request instance to collect the path, remote address, HTTP
 * method and a client IP taken from forwarding headers. Headers are collected unless an agent
 * option disables them, and parameters only when another option enables them. The results are
 * packed into an HttpRequestInfo.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sources;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.classvalue.ClassValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class HttpRequestAccessor {

    /**
     * Becomes the only header name read when getHeaderNames returns something other than an
     * Enumeration.
     */
    private static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Checked in list order, and the first header that gives a non-empty value wins, so an earlier
     * entry takes priority over a later one.
     */
    private static final List<String> CLIENT_IP_HEADERS = Arrays.asList(
            "rproxy_remote_address",
            "True-Client-IP",
            "X-Client-Ip",
            "X-Forwarded-For",
            "X-Http-Client-Ip"

    );

    /**
     * The initializer returns null as soon as any of the seven lookups fails, so a class has
     * either a full accessor or none, and every cached Method is non-null.
     */
    private static final ClassValue<HttpRequestAccessor> classValue = new ClassValue<HttpRequestAccessor>() {
        @Override
        protected HttpRequestAccessor initialize(Class<?> cls) {
            Method getRequestURIMethod = Reflection.findMethod(cls, "getRequestURI");
            if (getRequestURIMethod == null) {
                return null;
            }
            Method getRemoteAddrMethod = Reflection.findMethod(cls, "getRemoteAddr");
            if (getRemoteAddrMethod == null) {
                return null;
            }
            Method getMethodMethod = Reflection.findMethod(cls, "getMethod");
            if (getMethodMethod == null) {
                return null;
            }

            // getHeader and getHeaders are looked up with a String parameter, because both take
            // the header name as an argument.
            Method getHeaderMethod = Reflection.findMethod(cls, "getHeader", String.class);
            if (getHeaderMethod == null) {
                return null;
            }

            Method getHeaderNamesMethod = Reflection.findMethod(cls, "getHeaderNames");
            if (getHeaderNamesMethod == null) {
                return null;
            }

            Method getHeadersMethod = Reflection.findMethod(cls, "getHeaders", String.class);
            if (getHeadersMethod == null) {
                return null;
            }

            Method getParameterMapMethod = Reflection.findMethod(cls, "getParameterMap");
            if (getParameterMapMethod == null) {
                return null;
            }

            return new HttpRequestAccessor(
                    getRequestURIMethod,
                    getRemoteAddrMethod,
                    getMethodMethod,
                    getHeaderMethod,
                    getHeaderNamesMethod,
                    getHeadersMethod,
                    getParameterMapMethod
            );
        }
    };

    /**
     * Returns null for classes that lack any of the required methods, so callers must check the
     * result before calling getRequestInfo.
     */
    public static HttpRequestAccessor get(Class<?> cls) {
        return classValue.get(cls);
    }

    /**
     * Each Method was resolved on the class passed to the initializer, and is invoked on request
     * instances of that class.
     */
    private final Method getRequestURI;
    private final Method getRemoteAddr;
    private final Method getMethod;
    private final Method getHeader;
    private final Method getHeaderNames;
    private final Method getHeaders;
    private final Method getParameterMap;

    private HttpRequestAccessor(Method getRequestURI, Method getRemoteAddr, Method getMethod, Method getHeader, Method getHeaderNames, Method getHeaders, Method getParameterMap) {
        this.getRequestURI = getRequestURI;
        this.getRemoteAddr = getRemoteAddr;
        this.getMethod = getMethod;
        this.getHeader = getHeader;
        this.getHeaderNames = getHeaderNames;
        this.getHeaders = getHeaders;
        this.getParameterMap = getParameterMap;
    }

    /**
     * The result is cast to String, so a method that returns another type fails with
     * ClassCastException, while exceptions thrown by the request itself arrive wrapped in
     * InvocationTargetException.
     */
    protected String getRequestURI(Object httpRequest) throws IllegalAccessException, InvocationTargetException {
        return (String) this.getRequestURI.invoke(httpRequest);
    }

    protected String getRemoteAddr(Object httpRequest) throws IllegalAccessException, InvocationTargetException {
        return (String) this.getRemoteAddr.invoke(httpRequest);
    }

    protected String getMethod(Object httpRequest) throws IllegalAccessException, InvocationTargetException {
        return (String) this.getMethod.invoke(httpRequest);
    }

    /**
     * For each candidate header, the value is passed through StringUtils.prefix with ',' and then
     * trimmed. For example, if True-Client-IP gives nothing usable and X-Client-Ip has a value,
     * the X-Client-Ip value is returned and the later headers are never read. Null means no header
     * gave a non-empty value.
     */
    protected String getClientIpViaHeader(Object httpRequest) throws IllegalAccessException, InvocationTargetException {
        for (String header : CLIENT_IP_HEADERS) {
            String ip = (String) this.getHeader.invoke(httpRequest, header);
            ip = StringUtils.prefix(ip, ',');
            ip = StringUtils.trimSafe(ip);
            if (!StringUtils.isNullOrEmpty(ip)) {
                return ip;
            }
        }
        return null;
    }

    /**
     * Returns a list of all http headers.
     */
    protected List<KeyValue> getHttpHeaders(Object httpRequest) throws IllegalAccessException, InvocationTargetException {
        // One KeyValue is added per header value, so a header that appears several times yields
        // several entries with the same key, in the order the enumeration returns them.
        List<KeyValue> httpHeaderList = new ArrayList<KeyValue>();

        Object headerNamesObj = this.getHeaderNames.invoke(httpRequest);

        // Fall back to the User-Agent header when no header names enumeration is available.
        if(!(headerNamesObj instanceof Enumeration)) {
            // With this fallback, only the User-Agent values are collected, and they are still
            // read through getHeaders.
            headerNamesObj = Collections.enumeration(Collections.singletonList(USER_AGENT_HEADER));
        }
        @SuppressWarnings("unchecked")
        Enumeration<String> headerNames = (Enumeration<String>)headerNamesObj;

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();

            // getHeaders is used instead of getHeader, so every value of a repeated header is kept
            // rather than just the first.
            Object headerValuesObj = this.getHeaders.invoke(httpRequest, headerName);

            // Skip headers whose values are not an enumeration.
            if(headerValuesObj instanceof Enumeration) {
                @SuppressWarnings("unchecked")
                Enumeration<String> headerValues = (Enumeration<String>)headerValuesObj;

                while (headerValues.hasMoreElements()) {
                    String headerValue = headerValues.nextElement();
                    httpHeaderList.add(new KeyValue(headerName, headerValue));
                }
            }
        }

        return httpHeaderList;
    }

    /**
     * The unchecked cast assumes a map from String to String[]. Entries that break this rule are
     * filtered out in the loop rather than checked up front.
     */
    @SuppressWarnings("unchecked")
    protected List<KeyValue> getHttpParameters(Object httpRequest) throws IllegalAccessException, InvocationTargetException {
        // A null or non-Map result gives the shared immutable empty list, not a new ArrayList.
        Object parameterMapObj = getParameterMap.invoke(httpRequest);
        if(!(parameterMapObj instanceof Map)) {
            return Collections.emptyList();
        }

        List<KeyValue> parameterList = new ArrayList<KeyValue>();
        Map<String, String[]> parameterMap = (Map<String, String[]>) parameterMapObj;
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            // Skips null entries, null keys and values that are not String[]. Null elements inside
            // an array are dropped one by one, so {"a": ["1", null, "2"]} yields (a,1) and (a,2).
            if (entry == null || entry.getKey() == null || !(entry.getValue() instanceof String[])) {
                continue;
            }

            for (String value : entry.getValue()) {
                if (value != null) {
                    parameterList.add(new KeyValue(entry.getKey(), value));
                }
            }
        }

        return parameterList;
    }

    /**
     * The steps run in a fixed order. An exception from any reflective call propagates at once, so
     * no partial HttpRequestInfo is built. Skipped header or parameter extraction leaves an
     * immutable empty list, never null.
     */
    public HttpRequestInfo getRequestInfo(Object holder) throws IllegalAccessException, InvocationTargetException {
        String httpPath = getRequestURI(holder);
        String remoteAddr = getRemoteAddr(holder);
        String method = getMethod(holder);
        String clientIpViaHeader = getClientIpViaHeader(holder);
        List<KeyValue> httpHeaders = Collections.emptyList();
        // Header extraction is on by default and is turned off only when this agent option is set.
        if(!AgentOptions.optionDisableFlawFinderHttpHeaderExtraction) {
            httpHeaders = getHttpHeaders(holder);
        }

        List<KeyValue> httpParameters = Collections.emptyList();
        // Parameter extraction is off by default and runs only when this agent option is set.
        if(AgentOptions.optionEnableFlawFinderHttpParameterExtraction) {
            httpParameters = getHttpParameters(holder);
        }

        return new HttpRequestInfo(httpPath, remoteAddr, clientIpViaHeader, method, httpHeaders, httpParameters);
    }

    /**
     * A name and value pair used for both headers and parameters. Equality and hashing use both
     * fields, so two identical pairs of a repeated header compare equal.
     */
    public static class KeyValue {

        private final String key;
        private final String value;

        public KeyValue(String key, String value) {
            // Both fields go through ArgUtils.requireNonNull with the argument name as a label.
            this.key = ArgUtils.<String>requireNonNull(key, "key");
            this.value = ArgUtils.<String>requireNonNull(value, "value");
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            KeyValue keyValue = (KeyValue) o;

            if (key != null ? !key.equals(keyValue.key) : keyValue.key != null) return false;
            return value != null ? value.equals(keyValue.value) : keyValue.value == null;

        }

        @Override
        public int hashCode() {
            int result = key != null ? key.hashCode() : 0;
            // Combines the two field hashes with the usual multiplier of 31. A null field counts
            // as 0.
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "KeyValue{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
    /**
     * An immutable carrier for one request's data. The header and parameter lists are stored as
     * the references passed in, and any field may be null.
     */
    public static class HttpRequestInfo {
        private final String httpPath;
        private final String remoteAddr;
        private final String clientIpFromHeader;
        private final String method;
        private final List<KeyValue> httpHeaders;
        private final List<KeyValue> httpParameters;

        /**
         * clientIpFromHeader comes third and method fourth, which is the argument order
         * getRequestInfo uses, so swapping these would silently mix up the two strings.
         */
        public HttpRequestInfo(String httpPath, String remoteAddr, String clientIpFromHeader, String method, List<KeyValue> httpHeaders, List<KeyValue> httpParameters) {
            this.httpPath = httpPath;
            this.remoteAddr = remoteAddr;
            this.method = method;
            this.clientIpFromHeader = clientIpFromHeader;
            this.httpHeaders = httpHeaders;
            this.httpParameters = httpParameters;
        }

        public String getHttpPath() {
            return httpPath;
        }

        public String getRemoteAddr() {
            return remoteAddr;
        }

        public String getClientIpFromHeader() {
            return clientIpFromHeader;
        }

        public String getMethod() {
            return method;
        }

        public List<KeyValue> getHttpHeaders() {
            return httpHeaders;
        }

        public List<KeyValue> getHttpParameters() {
            return httpParameters;
        }

        /**
         * The lists are compared with List.equals, element by element, in order through
         * KeyValue.equals, so the same headers in a different order make two infos unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HttpRequestInfo that = (HttpRequestInfo) o;

            if (httpPath != null ? !httpPath.equals(that.httpPath) : that.httpPath != null) return false;
            if (remoteAddr != null ? !remoteAddr.equals(that.remoteAddr) : that.remoteAddr != null) return false;
            if (clientIpFromHeader != null ? !clientIpFromHeader.equals(that.clientIpFromHeader) : that.clientIpFromHeader != null)
                return false;
            if (method != null ? !method.equals(that.method) : that.method != null) return false;
            if (httpHeaders != null ? !httpHeaders.equals(that.httpHeaders) : that.httpHeaders != null) return false;
            return httpParameters != null ? httpParameters.equals(that.httpParameters) : that.httpParameters == null;

        }

        @Override
        public int hashCode() {
            // The first field is already multiplied by 31, so every term is scaled once more than
            // in KeyValue.hashCode. An info with all fields null hashes to 0.
            int result = 31 * (httpPath != null ? httpPath.hashCode() : 0);
            result = 31 * result + (remoteAddr != null ? remoteAddr.hashCode() : 0);
            result = 31 * result + (clientIpFromHeader != null ? clientIpFromHeader.hashCode() : 0);
            result = 31 * result + (method != null ? method.hashCode() : 0);
            result = 31 * result + (httpHeaders != null ? httpHeaders.hashCode() : 0);
            result = 31 * result + (httpParameters != null ? httpParameters.hashCode() : 0);
            return result;
        }
    }
}
