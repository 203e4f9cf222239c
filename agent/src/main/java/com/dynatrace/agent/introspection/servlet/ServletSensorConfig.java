/*
 * Servlet-specific sensor settings built on the shared web request config: the request and session
 * attribute names to capture, deep object accessors, and the attribute lookup used to derive
 * reported values. createFromJSON drives construction. It makes a Builder, lets the inherited
 * parseFromJsonProperties walk the property array, and then calls build() to assemble the config.
 * Pattern rules handled by the overridden consumeAttributePatternRule are recorded in the
 * builder's lookup. The no-argument constructor gives a default with a blacklist URI filter and
 * every other setting null, including the lookup.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servicecallattributes.ScavTransformation;
import com.dynatrace.agent.introspection.shared.URIFilter;
import com.dynatrace.agent.introspection.shared.webrequest.CapturingKeys;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestAttributeDeepObjectAccessor;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestAttributeEntry;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestAttributeSourceType;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestSensorConfig;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.List;
import java.util.Set;

public final class ServletSensorConfig extends WebRequestSensorConfig {

    /**
     * Built in the constructor from the name sets, each paired with its source type.
     */
    private final CapturingKeys requestAttributeCapturingSettings;
    private final CapturingKeys sessionAttributeCapturingSettings;

    private final List<WebRequestAttributeDeepObjectAccessor> accessors;

    private final ServletScaLookup scaLookup;

    public ServletSensorConfig() {
        this(URIFilter.createBlackList(null), null, null, null, null, null, null, null);
    }

    /**
     * build() passes null instead of an empty set for every name set, so null is the usual value
     * when nothing of that kind is configured.
     */
    public ServletSensorConfig(URIFilter uriFilter, Set<String> requestHeaderNamesToCapture, Set<String> responseHeaderNamesToCapture, Set<String> parameterNamesToCapture, Set<String> requestAttributeNamesToCapture, Set<String> sessionAttributeNamesToCapture, List<WebRequestAttributeDeepObjectAccessor> accessors, ServletScaLookup scaLookup) {
        super(uriFilter, requestHeaderNamesToCapture, responseHeaderNamesToCapture, parameterNamesToCapture);
        requestAttributeCapturingSettings = new CapturingKeys(requestAttributeNamesToCapture, WebRequestAttributeSourceType.REQUESTATTRIBUTE);
        sessionAttributeCapturingSettings = new CapturingKeys(sessionAttributeNamesToCapture, WebRequestAttributeSourceType.SESSIONATTRIBUTE);
        this.accessors = accessors;
        this.scaLookup = scaLookup;
    }

    public CapturingKeys getRequestAttributeCapturingSettings() {
        return requestAttributeCapturingSettings;
    }

    public CapturingKeys getSessionAttributeCapturingSettings() {
        return sessionAttributeCapturingSettings;
    }

    public List<WebRequestAttributeDeepObjectAccessor> getAccessors() {
        return accessors;
    }

    public ServletScaLookup getScaLookup() {
        return scaLookup;
    }

    @Override
    public void toString(StringBuilder builder) {
        builder.append("requestAttributeCapturingSettings=").append(requestAttributeCapturingSettings).append(", ");
        builder.append("sessionAttributeCapturingSettings=").append(sessionAttributeCapturingSettings).append(", ");
        if (accessors != null) {
            builder.append("accessors=").append(accessors).append(", ");
        }
        if (scaLookup != null) {
            builder.append("scaLookup=").append(scaLookup);
        }
    }

    public static ServletSensorConfig.Builder newBuilder() {
        return new ServletSensorConfig.Builder();
    }

    /**
     * Adds the lookup to the shared builder. A single lookup instance is filled during parsing and
     * handed unchanged to the built config.
     */
    private static class Builder extends WebRequestSensorConfig.Builder {

        final ServletScaLookup scaLookup = new ServletScaLookup();

        @Override
        protected void consumeAttributePatternRule(JSONObject sensorProperty) {
            // Rules without a source are dropped before the parser sees them.
            String source = sensorProperty.queryString("source");
            if (source == null) {
                return;
            }

            // addAttributePatternJson is called for every rule that has a source, including rules
            // that the check below then rejects.
            WebRequestAttributeEntry entry = parser.addAttributePatternJson(sensorProperty, source);

            // A rule becomes a lookup entry only when it has a source type, a name and an
            // attribute id. The early return leaves in place whatever the parser has already
            // recorded.
            if (entry.getSourceType() == null || StringUtils.isNullOrEmpty(entry.getName()) || StringUtils.isNullOrEmpty(entry.getServiceCallAttributeId())) {
                return;
            }

            if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
                Logger.logDebug("sc attr   ", "adding SCA: source type  id " + entry.getServiceCallAttributeId() + " type " + entry.getSourceType() + " name " + entry.getName());
            }

            // The key is the plain name, or the name plus the accessor expression when an accessor
            // is set. For name "user" and expression "address.city", the key is
            // "user.address.city".
            String key;
            if (entry.getAttributeAccessor() == null) {
                key = entry.getName();
            } else {
                key = entry.getName() + "." + entry.getAttributeAccessor().getExpression().getInputString();
            }

            // The transformation string is converted to its integer code once here, so lookup
            // consumers work with that code and the two expression strings.
            int transformationType = ScavTransformation.intTransformationTypeFromString(entry.getExpressionTransformation());
            scaLookup.addAttributeId(new ServletSca(entry.getServiceCallAttributeId(), entry.getSourceType(), key, transformationType, entry.getExpression(), entry.getCloseExpression()));
        }

        @Override
        public ServletSensorConfig build() {
            // Each name set becomes null when empty, and the lookup filled by
            // consumeAttributePatternRule is passed in as is.
            return new ServletSensorConfig(new URIFilter(uriFilterBlackList, uriFilterRules), CollectionUtils.nullIfEmpty(parser.getRequestHeaderNamesToCapture()), CollectionUtils.nullIfEmpty(parser.getResponseHeaderNamesToCapture()),
                    CollectionUtils.nullIfEmpty(parser.getParameterNamesToCapture()), CollectionUtils.nullIfEmpty(parser.getRequestAttributeNamesToCapture()), CollectionUtils.nullIfEmpty(parser.getSessionAttributeNamesToCapture()), parser.getAccessors(), scaLookup);
        }
    }

    /**
     * Builds a fresh config from the JSON property array. ServletSensor calls this on every
     * configuration change.
     */
    public static ServletSensorConfig createFromJSON(JSONObject.JSONArray properties) {
        ServletSensorConfig.Builder builder = newBuilder();
        builder.parseFromJsonProperties(properties);
        return builder.build();
    }
}
