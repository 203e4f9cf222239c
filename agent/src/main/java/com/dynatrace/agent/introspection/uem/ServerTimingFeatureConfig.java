/*
 * Decides per request whether server-timing correlation applies and what Timing-Allow-Origin value
 * to send, and creates response header builders keyed by the request's response id. The factory
 * returns null when a tracing header is present, when there is no application or the feature is
 * disabled, or when an Origin header fails the whitelist. Otherwise the config carries a null
 * value when there is no Origin header, "*" when the whitelist is disabled, or the echoed Origin
 * when it is whitelisted.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.StringUtils;

public class ServerTimingFeatureConfig {

	public final String timingAllowOriginValue;
	public final int responseId;

	public static ServerTimingFeatureConfig getServerTimingFeatureConfig(final UemConfiguration uemConfig, final ApplicationConfiguration app, final UemServletRequestWrapperInterface uemRequest,
			final boolean logDebug) {
		final String requestHeaderOriginValue = uemRequest.getRequestHeader("Origin");
		// The response id is read before any check, so getUemAttribute must return a non-null
		// value even for requests that end with null.
		final int responseId = uemRequest.getUemAttribute().responseId;

		if (logDebug) {
			Logger.logDebug("uem       ", "ServerTimingFeatureConfig.getServerTimingFeatureConfig");
		}

		if (uemRequest.hasXDynatraceTracingHeader()) {
			// disable if x-dynatrace header with correlation data is present
			if (logDebug) {
				Logger.logDebugF("uem       ",
						"ServerTimingFeatureConfig.getServerTimingFeatureConfig - server-timing config does not apply since tracing header is present");
			}
			return null;
		}
		if ((app == null) || !app.serverTimingForCorrelationEnabled) {
			if (logDebug) {
				Logger.logDebugF("uem       ", "ServerTimingFeatureConfig.getServerTimingFeatureConfig - application is null or serverTimingForCorrelation is disabled");
			}
			return null;
		}

		// A missing or empty Origin is treated as same-origin. A config is still returned, but
		// with a null value, so shouldSetTimingAllowOriginHeader reports false.
		if (StringUtils.isNullOrEmpty(requestHeaderOriginValue)) {
			// add server-timing header on same origin
			if (logDebug) {
				Logger.logDebugF("uem       ", "ServerTimingFeatureConfig.getServerTimingFeatureConfig - origin request header is null or empty");
			}
			return new ServerTimingFeatureConfig(null, responseId);
		} else if (!uemConfig.serverTimingOriginConfig.isWhitelistEnabled()) {
			// if whitelist is disabled simply return '*'
			if (logDebug) {
				Logger.logDebug("uem       ", "ServerTimingFeatureConfig.getServerTimingFeatureConfig - whitelist is currently disabled; will return '*'");
			}
			return new ServerTimingFeatureConfig("*", responseId);
		} else {
			// check if origin is in whitelist
			final ServerTimingFeatureConfig ret = uemConfig.serverTimingOriginConfig.matches(requestHeaderOriginValue, logDebug) ? new ServerTimingFeatureConfig(requestHeaderOriginValue, responseId)
					: null;

			if (logDebug) {
				Logger.logDebugF("uem       ", "ServerTimingFeatureConfig.getServerTimingFeatureConfig --> '%s'", ret);
			}
			return ret;
		}
	}

	ServerTimingFeatureConfig(final String timingAllowOriginValue, final int responseId) {
		this.timingAllowOriginValue = timingAllowOriginValue;
		this.responseId = responseId;
	}

	/**
	 * This is true only for "*" or a whitelisted origin, never for the same-origin config.
	 */
	public boolean shouldSetTimingAllowOriginHeader() {
		return !StringUtils.isNullOrEmpty(timingAllowOriginValue);
	}

	public ServerTimingResponseHeaderBuilder responseHeaderBuilder() {
		return ServerTimingResponseHeaderBuilder.newBuilder(responseId);
	}

}
