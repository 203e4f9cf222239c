package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.utils.TagParser;
import com.dynatrace.agent.util.StringUtils;

/**
 * Util Methods for distributed Tracing Headers.
 */
public final class DistributedTracingHeadersUtils {

	private DistributedTracingHeadersUtils() {
	}

	/**
	 * Determines the serverId from given {@link DistributedTracingHeaders} by analyzing x-dynatrace and w3c trace context headers.
	 * @param dth the DistributedTracingHeaders containing either x-dt or w3c tracing headers
	 * @param sensor the Sensor to be used for logging
	 * @return the ServerId to be used for a request or 0 (any server id) if no identifier could be determined.
	 */
	public static int determineServerId(DistributedTracingHeaders dth, Sensor sensor) {
		if (!StringUtils.isNullOrEmpty(dth.dynatrace)) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"Will extract serverId from x-dynatrace '%s'", dth.dynatrace);
			}

			final TagParser tagParser = new TagParser(dth.dynatrace, sensor);
			if (!tagParser.isForeignTag()) {
				final int ret = tagParser.getTaggingServerId();
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
							"Using server-id '%s' (from x-dynatrace '%s')", ret, dth.dynatrace);
				}
				// This value is returned as-is, even if it is 0, and tracestate is not consulted.
				return ret;
			} else if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "x-dynatrace tag '%s' seems to originate from a different tenant/cluster. Will additionally look at w3c headers, if present.", dth.dynatrace);
			}
		}
		if (!StringUtils.isNullOrEmpty(dth.w3cTraceState)) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "Will extract serverId from W3C tracestate '%s'", dth.w3cTraceState);
			}

			// dt=<this is the dynatrace tag>
			final String dynatraceTagFromW3C = TraceStateParser.extractDynatraceTagValue(dth.w3cTraceState, sensor);
			if (!StringUtils.isNullOrEmpty(dynatraceTagFromW3C)) {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "attempting to extract serverId from w3c trace state '%s' (using '%s')", dth.w3cTraceState, dynatraceTagFromW3C);
				}
				final int ret = TraceStateParser.getServerIdFromDynatraceTag(dynatraceTagFromW3C, sensor);

				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "Using server-id '%s' (from W3C tracestate '%s')", ret, dth.w3cTraceState);
				}
				// The result is returned even if it is 0. Only an empty or absent Dynatrace entry
				// falls through to the final 0.
				return ret;
			}
		}

		if (sensor.isDebug()) {
			Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "did not find serverId in distributed tracing headers (either x-dynatrace, nor w3c). Falling back to ANY_SERVER_ID");
		}
		return Constants.ANY_SERVER_ID;
	}
}
