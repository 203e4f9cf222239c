/*
 * Holds what a web-request sensor captures: a URI filter plus request-header, response-header and
 * parameter name sets, each wrapped in CapturingKeys tagged with its source type. The no-argument
 * constructor builds a blacklist filter from null and passes null for all three name sets. The
 * Builder walks a JSON array of property objects and dispatches on "webRequestPropertyType":
 * SETTINGS sets the blacklist flag from "includeAllProperties" and then calls the consumeSettings
 * hook, URI_PATTERN_RULE adds a filter rule, and ATTRIBUTE_PATTERN_RULE feeds the attribute
 * parser. build() then reads the three name sets back out of that parser. Subclasses extend both
 * the parsing and toString through protected hooks.
 */
package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.introspection.shared.URIFilter;
import com.dynatrace.agent.introspection.shared.URIFilterRule;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WebRequestSensorConfig {
	protected final URIFilter uriFilter;
	private final CapturingKeys requestHeaderCapturingSettings;
	private final CapturingKeys responseHeaderCapturingSettings;
	protected final CapturingKeys parameterCapturingSettings;
	
	public WebRequestSensorConfig() {
		this(URIFilter.createBlackList(null), null, null, null);
	}

	public WebRequestSensorConfig(URIFilter uriFilter, //
			Set<String> requestHeaderNamesToCapture, //
			Set<String> responseHeaderNamesToCapture, //
			Set<String> parameterNamesToCapture) {
		this.uriFilter = uriFilter;

		this.requestHeaderCapturingSettings = new CapturingKeys(requestHeaderNamesToCapture,
				WebRequestAttributeSourceType.REQUESTHEADER);
		this.responseHeaderCapturingSettings = new CapturingKeys(responseHeaderNamesToCapture,
				WebRequestAttributeSourceType.RESPONSEHEADER);
		this.parameterCapturingSettings = new CapturingKeys(parameterNamesToCapture,
				WebRequestAttributeSourceType.PARAMETER);
	}

	public CapturingKeys getRequestHeaderCapturingSettings() {
		return requestHeaderCapturingSettings;
	}

	public CapturingKeys getResponseHeaderCapturingSettings() {
		return responseHeaderCapturingSettings;
	}

	public URIFilter getURIFilter() {
		return uriFilter;
	}

	public CapturingKeys getParameterCapturingSettings() {
		return parameterCapturingSettings;
	}

	@Override
	public final String toString() {
		StringBuilder s = new StringBuilder();

		s.append("IncomingWebRequestSensorConfig [") //
				.append("requestHeaderCapturingSettings=").append(requestHeaderCapturingSettings).append(", ") //
				.append("responseHeaderCapturingSettings=").append(responseHeaderCapturingSettings).append(", ") //
				.append("parameterCapturingSettings=").append(parameterCapturingSettings).append(", ");

		s.append("URIFilter[isBlacklist=").append(uriFilter.isBlackList()).append(",rules=[");
		// getRules() is guarded because it may return null; the empty brackets are still written.
		if (uriFilter.getRules() != null) {
			for (URIFilterRule rule : uriFilter.getRules()) {
				s.append(rule.toString()).append(", ");
			}
		}
		s.append("], ");

		toString(s);

		return s.append("]").toString();
	}

	/**
	 * Empty hook that subclasses override to append their own fields after the URI filter and
	 * before the closing bracket.
	 */
	protected void toString(StringBuilder s) {
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}

	protected static class Builder {
		protected final WebRequestAttributeConfigParser parser = new WebRequestAttributeConfigParser();
		/**
		 * Defaults to true, so a property list with no SETTINGS entry still produces a blacklist
		 * filter.
		 */
		protected boolean uriFilterBlackList = true;
		protected final List<URIFilterRule> uriFilterRules = new ArrayList<>();

		public final Builder uriFilterBlackList(boolean uriFilterBlackList) {
			this.uriFilterBlackList = uriFilterBlackList;
			return this;
		}

		public final Builder addURIFilterRule(URIFilterRule rule) {
			// Null rules are dropped, so a rule that createRuleFromJSON returns as null just
			// leaves the list unchanged.
			if (rule != null) {
				this.uriFilterRules.add(rule);
			}
			return this;
		}

		public final Builder parseFromJsonProperties(JSONObject.JSONArray sensorProperties) {
			if (sensorProperties != null) {
				// Entries that castJSONObject turns into null, entries with a missing or empty
				// type, and unknown types are all skipped without error.
				for (Object propertyObject : sensorProperties) {
					JSONObject sensorProperty = JSONObject.castJSONObject(propertyObject);
					if (sensorProperty != null) {
						String webRequestPropertyType = sensorProperty.queryString("webRequestPropertyType");
						if (!StringUtils.isNullOrEmpty(webRequestPropertyType)) {
							if ("SETTINGS".equals(webRequestPropertyType)) {
								// The flag is set before consumeSettings so the hook sees it; with
								// several SETTINGS entries, the last one's flag wins.
								uriFilterBlackList(sensorProperty.queryBoolean("includeAllProperties", true));
								consumeSettings(sensorProperty);
							} else if ("URI_PATTERN_RULE".equals(webRequestPropertyType)) {
								consumeUriPatternRule(sensorProperty);
							} else if ("ATTRIBUTE_PATTERN_RULE".equals(webRequestPropertyType)) {
								consumeAttributePatternRule(sensorProperty);
							}
						}
					}
				}
			}

			return this;
		}

		protected void consumeSettings(JSONObject sensorProperty) {		
		}

		private void consumeUriPatternRule(JSONObject sensorProperty) {
			addURIFilterRule(URIFilter.createRuleFromJSON(sensorProperty));
		}
		
		protected void consumeAttributePatternRule(JSONObject sensorProperty) {
			String source =  sensorProperty.queryString("source");
			// An attribute rule without a "source" value is ignored rather than handed to the
			// parser.
			if (!StringUtils.isNullOrEmpty(source)) {
				parser.addAttributePatternJson(sensorProperty, source);
			}
		}

		public WebRequestSensorConfig build() {
			return new WebRequestSensorConfig(//
					new URIFilter(this.uriFilterBlackList, this.uriFilterRules), //
					parser.getRequestHeaderNamesToCapture(), //
					parser.getResponseHeaderNamesToCapture(), //
					parser.getParameterNamesToCapture());
		}

	}
		
	/**
	 * A null property array skips all parsing and gives a blacklist filter with no rules and
	 * whatever name sets the fresh parser reports.
	 */
	public static WebRequestSensorConfig createFromJSON(JSONObject.JSONArray properties) {
		Builder builder = newBuilder();
		builder.parseFromJsonProperties(properties);
		return builder.build();
	}
}
