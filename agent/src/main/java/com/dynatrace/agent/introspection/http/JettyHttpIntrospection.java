/*
 * Instruments the Jetty HTTP client through the reflective invoker, handling requests and header
 * objects as plain Object. HttpClientSendEnter records a client web-request attachment for a
 * request. It skips requests already marked by WebFlux, requests without a URI, unparsable URIs
 * and URIs excluded by the filter. HttpClientSendInsertLink inserts tracing headers, either
 * through put on the request's headers object or through a named setter method. It pairs the
 * header setter with a header accessor when one can be built. HttpFieldsPut routes tracestate
 * writes through TraceStateSetUtils, reading current values from the same fields object.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.http.util.TraceStateSetUtils;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class JettyHttpIntrospection {

    /**
     * Returns ON only after the attachment step has run; every skip returns OFF.
     */
    public IntrospectionResult HttpClientSendEnter(final TraceTag tag, final int serialNo, final Object request)
            throws IllegalAccessException {
        if (WebFluxClientIntrospection.isMarkedJettyRequest(request)) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF(
                        "httpclient",
                        Logger.Padding.ABORT,
                        "Skip: Do not instrument Jetty client because WebFlux client has already instrumented."
                );
            }
            return IntrospectionResult.OFF;
        }

        final String uri = fetchUri(request);

        final String httpRequestMethod = fetchMethod(request);

        // fetchMethod never returns null because it falls back to GET, so the else branch is taken
        // only when no URI could be fetched.
        if (uri != null && httpRequestMethod != null) {
            final HttpSensorState state = HttpSensor.getState(tag);
            // Clears the suppression flag and async call for this request; any stored attachment
            // is left as is.
            state.reset();
            URL url;
            try {
                // Parsing comes before the filter check, so an unparsable URI returns OFF without
                // the filter being consulted.
                url = new URL(uri);
            } catch (MalformedURLException e) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebug(
                            "httpclient",
                            Logger.Padding.ABORT,
                            "Skip: !URI is not parsable: " + uri
                    );
                }
                return IntrospectionResult.OFF;
            }

            // The filter sees the string URI, query included.
            if (!HttpIntrospection.isURIIncluded(uri)) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebug(
                            "httpclient",
                            Logger.Padding.ABORT,
                            "Skip: !isURIIncluded"
                    );
                }
                return IntrospectionResult.OFF;
            }
            // createAttachment does nothing if the sub-path has not started. The response code is
            // written as -1 here. The state's reference is then dropped, so later instance setters
            // on this state no longer target this node.
            state.createAttachment(tag, serialNo, httpRequestMethod, url);
            state.setResponseCode(-1);
            state.clearAttachment();
            return IntrospectionResult.ON;
        } else {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF(
                        "httpclient",
                        Logger.Padding.ABORT,
                        "Skip: Could not fetch request info. method:%s, uri:%s",
                        httpRequestMethod, uri
                );
            }
            return IntrospectionResult.OFF;
        }
    }

    /**
     * Tries method() first, then getMethod(). If both give null, the request is treated as GET.
     */
    private static String fetchMethod(Object request) {
        final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        String httpRequestMethod = invoker.invokeGetter(String.class, request, "method");
        if (httpRequestMethod == null) {
            // fallback for requests without method()
            httpRequestMethod = invoker.invokeGetter(String.class, request, "getMethod");
        }
        return httpRequestMethod != null ? httpRequestMethod : "GET";
    }

    private static String fetchUri(Object request) {
        String uri = null;
        final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        final MethodAccessorInterface<URI> methodGetUri = invoker.getMethod(URI.class, request, "getURI");
        if (methodGetUri.exists()) {
            // request exposes the full URI
            final URI uriObj = methodGetUri.invoke();
            if (uriObj != null) {
                uri = uriObj.toString();
            }
        } else {
            // otherwise build the URI from scheme, address and path
            final Object scheme = invoker.invokeGetter(Object.class, request, "getScheme");
            final Object address = invoker.invokeGetter(Object.class, request, "getAddress");
            final Object path = invoker.invokeGetter(Object.class, request, "getRequestURI");
            if (scheme != null && address != null && path != null) {
                uri = scheme.toString() + "://" + address.toString() + path.toString();
            }
        }
        return uri;
    }

    /**
     * For addHeader, headers go through the object returned by the request's getHeaders() and its
     * put(String, String). For any other name, the request's own two-string method of that name is
     * used. A missing method ends the call with no header inserted.
     */
    public void HttpClientSendInsertLink(final TraceTag tag, final Object request, final String setHeaderMethodName) throws Exception {
        if (setHeaderMethodName.equals("addHeader")) {
            // headers are set via the HttpFields returned by the request's getHeaders()
            final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
            final MethodAccessorInterface<Object> headersMethod = invoker.getMethod(Object.class, request, "getHeaders");
            if (!headersMethod.exists()) {
                // Unlike the branch below, these failures are logged whether or not the debug flag
                // is on.
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Setting HTTP header failed. Method HttpRequest.getHeaders() not found.");
                return;
            }
            final Object httpFields = headersMethod.invoke();
            final MethodAccessorInterface<Object> putMethod = invoker.getMethod(Object.class, httpFields, "put", String.class, String.class);
            if (!putMethod.exists()) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Setting HTTP header failed. Method HttpFields.put() not found.");
                return;
            }
            // getHeaders is invoked a second time here to get the object the accessor reads from.
            DistributedTracingHeaders.insertAsyncLinkAndSetHttpHeaders(tag, HttpSensor.get(), new Jetty12HeaderSetter(putMethod), new JettyHeaderAccessor(headersMethod.invoke()));
        } else {
            final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
            final MethodAccessorInterface<Object> setHeaderMethod = invoker.getMethod(Object.class, request, setHeaderMethodName, String.class, String.class);
            if (!setHeaderMethod.exists()) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebug("httpclient", Logger.Padding.ABORT, "Setting HTTP header failed. Method " + setHeaderMethodName + " not found.");
                }
                return;
            }
            final MethodAccessorInterface<Object> getHeadersMethod  = invoker.getMethod(Object.class, request, "getHeaders");
            // Without getHeaders no accessor can be built, so the link is inserted with the setter
            // alone.
            if (!getHeadersMethod.exists()) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebug("httpclient", Logger.Padding.INFO, "Smart HTTP header setting failed. Method getHeaders not found, most likely this jetty version is too old.");
                }
                DistributedTracingHeaders.insertAsyncLinkAndSetHttpHeaders(
                        tag,
                        HttpSensor.get(),
                        new JettyHeaderSetter(setHeaderMethod, "header".equals(setHeaderMethodName))
                );
            } else {
                DistributedTracingHeaders.insertAsyncLinkAndSetHttpHeaders(
                        tag,
                        HttpSensor.get(),
                        new JettyHeaderSetter(setHeaderMethod, "header".equals(setHeaderMethodName)),
                        new JettyHeaderAccessor(getHeadersMethod.invoke())
                );
            }
        }
    }

    /**
     * The provider reads the current tracestate values only when handleTraceStateSet asks for
     * them. The returned string is whatever handleTraceStateSet returns.
     */
    public String HttpFieldsPut(final TraceTag tag, final Object httpFields, final String headerKey, final String headerValue) {
        final TraceStateSetUtils.W3CTraceStateHeaderProvider traceStateProvider = new TraceStateSetUtils.W3CTraceStateHeaderProvider() {
            public List<String> getTraceStateHeaders() {
                return new JettyHeaderAccessor(httpFields).getValues("tracestate");
            }
        };
        return TraceStateSetUtils.handleTraceStateSet(tag, headerKey, headerValue, traceStateProvider, HttpSensor.get());
    }

    /**
     * Reads header names and values of Jetty HttpFields via reflection
     * (getFieldNamesCollection and getValuesList).
     */
    private static class JettyHeaderAccessor implements HttpIntrospection.HttpEntryAccessor {

        private final MethodAccessorInterface<Set> getKeysMethod;

        private final MethodAccessorInterface<List> getHeadersMethod;

        /**
         * Both methods are resolved once, from the headers object given here, and reused by every
         * getKeys and getValues call.
         */
        public JettyHeaderAccessor(Object headers) {
            final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
            getKeysMethod = invoker.getMethod(Set.class, headers, "getFieldNamesCollection");
            getHeadersMethod = invoker.getMethod(List.class, headers, "getValuesList", String.class);
        }

        @Override
        public Set<String> getKeys() {
            // Falls back to an empty set, or an empty list in getValues, only when the method
            // accessor itself is null.
            if (getKeysMethod != null) {
                return getKeysMethod.invoke();
            }
            return Collections.emptySet();
        }

        @Override
        public List<String> getValues(final String name) {
            if (getHeadersMethod != null) {
                return getHeadersMethod.invoke(name);
            }
            return Collections.emptyList();
        }
    }

    /**
     * Calls the resolved two-string setter of the request. When resetWithNull is set, it first
     * passes null as the value for the same name.
     */
    private static class JettyHeaderSetter implements DistributedTracingHeaders.HeaderSetter {

        private final MethodAccessorInterface<Object> setHeaderMethod;
        private final boolean resetWithNull;

        public JettyHeaderSetter(final MethodAccessorInterface<Object> setHeaderMethod, final boolean resetWithNull) {
            this.setHeaderMethod = setHeaderMethod;
            this.resetWithNull = resetWithNull;
        }

        @Override
        public void setHeader(final String name, final String value) throws Exception {
            if (resetWithNull) {
                // reset the old value before adding the new value to avoid duplicated headers
                setHeaderMethod.invoke(name, null);
            }
            setHeaderMethod.invoke(name, value);
        }
    }

    /**
     * Unlike JettyHeaderSetter, this setter always puts null before the value, using the resolved
     * put method of the headers object.
     */
    private static class Jetty12HeaderSetter implements DistributedTracingHeaders.HeaderSetter {

        private final MethodAccessorInterface putMethod;

        public Jetty12HeaderSetter(MethodAccessorInterface putMethod) {
            this.putMethod = putMethod;
        }

        @Override
        public void setHeader(String name, String value) throws Exception {
            // Setting the value to null first removes the old value to avoid duplicated headers.
            putMethod.invoke(name, null);
            putMethod.invoke(name, value);
        }
    }
}
