/*
 * Holds the HTTP client sensor settings: a URI filter, an async call timeout, and the request and
 * response header names to capture. Instances do not change after construction. createFromJSON
 * builds one from a JSON array of sensor properties: it folds each recognised property type into
 * local accumulators and constructs the config once at the end. The shorter constructors leave
 * both header-name sets null, so those getters can return null unless the config came from
 * createFromJSON or the four-argument constructor.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.URIFilter;
import com.dynatrace.agent.introspection.shared.URIFilterRule;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HttpSensorConfig {

    // Set the default timeout to 5 minutes.
    private static final long DEFAULT_ASYNC_TIMEOUT = 300_000;

    /**
     * Filter applied to request URIs. createFromJSON builds it from the blacklist flag and every
     * URI_PATTERN_RULE that parsed.
     */
    private final URIFilter uriFilter;

    /**
     * Falls back to DEFAULT_ASYNC_TIMEOUT whenever the parsed asyncCallTimeout is null or not
     * greater than zero.
     */
    private final long asyncTimeOut;

    private final Set<String> requestHeaderNamesToCapture;

    private final Set<String> responseHeaderNamesToCapture;

    public HttpSensorConfig() {
        this(new URIFilter(), DEFAULT_ASYNC_TIMEOUT);
    }

    public HttpSensorConfig(final URIFilter uriFilter) {
        this(uriFilter, DEFAULT_ASYNC_TIMEOUT);
    }

    public HttpSensorConfig(final URIFilter uriFilter, final long asyncTimeOut) {
        this(uriFilter, asyncTimeOut, null, null);
    }

    public HttpSensorConfig(
        final URIFilter uriFilter,
        final long asyncTimeOut,
        final Set<String> requestHeaderNamesToCapture,
        final Set<String> responseHeaderNamesToCapture) {
        this.uriFilter = uriFilter;
        this.asyncTimeOut = asyncTimeOut;
        this.requestHeaderNamesToCapture = requestHeaderNamesToCapture;
        this.responseHeaderNamesToCapture = responseHeaderNamesToCapture;
    }

    public URIFilter getUriFilter() {
        return uriFilter;
    }

    public long getAsyncTimeOut() {
        return asyncTimeOut;
    }

    public Set<String> getRequestHeaderNamesToCapture() {
        return requestHeaderNamesToCapture;
    }

    public Set<String> getResponseHeaderNamesToCapture() {
        return responseHeaderNamesToCapture;
    }

    /**
     * Property types other than the three handled here are ignored, as are array elements that
     * castJSONObject does not turn into an object. A null array yields a blacklist filter with no
     * rules, the default timeout and empty header sets. When several
     * CLIENT_SIDE_WEB_REQUEST_SETTINGS entries appear, the last one sets both the filter mode and
     * the timeout.
     */
    public static HttpSensorConfig createFromJSON(final JSONObject.JSONArray sensorProperties) {
        // Stays true unless a CLIENT_SIDE_WEB_REQUEST_SETTINGS entry supplies
        // includeAllProperties, whose value is used directly as the blacklist flag.
        boolean isBlackList = true;
        long asyncTimeOut = DEFAULT_ASYNC_TIMEOUT;
        final List<URIFilterRule> uriFilters = new ArrayList<URIFilterRule>();
        final Set<String> requestHeaderNamesToCapture = new HashSet<String>();
        final Set<String> responseHeaderNamesToCapture = new HashSet<String>();

        if (sensorProperties != null) {
            for (final Object propertyObject : sensorProperties) {
                JSONObject sensorProperty = JSONObject.castJSONObject(propertyObject);

                if (sensorProperty != null) {
                    final String webRequestPropertyType = sensorProperty.queryString("webRequestPropertyType");
                    if ("URI_PATTERN_RULE".equals(webRequestPropertyType)) {
                        // A rule that createRuleFromJSON returns as null is dropped; it does not
                        // fail the whole config.
                        final URIFilterRule rule = URIFilter.createRuleFromJSON(sensorProperty);

                        if (rule != null) {
                            uriFilters.add(rule);
                        }
                    } else if ("CLIENT_SIDE_WEB_REQUEST_SETTINGS".equals(webRequestPropertyType)) {
                        isBlackList = sensorProperty.queryBoolean("includeAllProperties", true);
                        asyncTimeOut = parseAsyncTimeOut(sensorProperty);
                    } else if ("ATTRIBUTE_PATTERN_RULE".equals(webRequestPropertyType)) {
                        final String source = sensorProperty.queryString("source");
                        final String name = sensorProperty.queryString("name");

                        // Both source and name must be non-empty. A source other than
                        // requestHeader or responseHeader is ignored without logging.
                        if (!StringUtils.isNullOrEmpty(source) && !StringUtils.isNullOrEmpty(name)) {
                            // Header names are case insensitive, always lowercase.
                            if ("requestHeader".equals(source)) {
                                // Lowercasing plus the set makes duplicates collapse: the names
                                // X-Id and x-id both end up as the single entry x-id.
                                requestHeaderNamesToCapture.add(name.toLowerCase());
                            } else if ("responseHeader".equals(source)) {
                                responseHeaderNamesToCapture.add(name.toLowerCase());
                            }
                        }
                    }
                }
            }
        }

        return new HttpSensorConfig(
            new URIFilter(isBlackList, uriFilters),
            asyncTimeOut,
            requestHeaderNamesToCapture,
            responseHeaderNamesToCapture);
    }

    /**
     * Returns asyncCallTimeout when it is greater than zero and the default otherwise. For
     * example, 1000 gives 1000, while 0 or -5 give 300000. A null from queryNumber also falls
     * through to the default.
     */
    private static long parseAsyncTimeOut(final JSONObject sensorProperty) {
        final Number number = sensorProperty.queryNumber("asyncCallTimeout", DEFAULT_ASYNC_TIMEOUT);

        if (number != null) {
            if (number.longValue() > 0) {
                return number.longValue();
            }
            // The rejected value is only logged, and only when the sensor-config debug flag is on.
            if (DebugFlags.debugSensorConfigJava) {
                Logger.logDebugF(
                    "httpclient",
                    "Ignore property %s as parsed value is lower zero.",
                    "asyncCallTimeout",
                    number.longValue());
            }
        }

        return DEFAULT_ASYNC_TIMEOUT;
    }
}
