/*
 * Fixes, when the context is constructed, whether Redis debug logging is on and which local link
 * id spans should use. The link is added to the current trace tag's sub path only when the sensor
 * check passes and a sub path is active. In all other cases the id is Links.NO_LINK, which makes
 * spans on this context skip creating an async call.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.Introspection;
import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.Reflection;

import io.lettuce.core.tracing.TraceContext;

public class DynatraceLettuceSpanContext implements TraceContext {

	private final boolean isDebug;
	private final long localLinkId;

	public DynatraceLettuceSpanContext() {
		isDebug = RedisSensor.get().isDebug();

		TraceTag traceTag = currentTraceTag(isDebug);
		if (traceTag != null) {
			// The id is created once per context, so every span sharing this context prepares its
			// call with the same link.
			localLinkId = traceTag.subPath.addLocalLink(RedisSensor.get().getSensorId(), false, 0);

			if (isDebug) {
				Logger.logDebugF("redis     ", Logger.Padding.SUCCESS, "successfully created local linkId '%d' in DynatraceLettuceSpanContext '%s'",
						localLinkId, Reflection.getSimpleObjectId(this));
			}
		}
		else {
			localLinkId = Links.NO_LINK;

			if (isDebug) {
				Logger.logDebugF("redis     ", Logger.Padding.ABORT, "did not create local linkId in DynatraceLettuceSpanContext '%s'",
						Reflection.getSimpleObjectId(this));
			}
		}
	}

	public long getLocalLinkId() {
		return localLinkId;
	}

	public boolean isDebug() {
		return isDebug;
	}

	/**
	 * Returns the tag only when the flag check passes, a tag exists and its sub path has started;
	 * every other case returns null, which the constructor turns into NO_LINK.
	 */
	private static TraceTag currentTraceTag(boolean logDebug) {
		long sensorsPresent = RedisSensor.get().getSensorFlag();
		long sensorsEnabled = Introspection.CheckSensors(sensorsPresent);

		TraceTag tag = Introspection.checkTag(sensorsEnabled, true);
		if (FlagUtil.isFlagActive(sensorsEnabled, sensorsPresent) && (tag != null)) {

			// are we in an active subpath?
			if (tag.isSubPathStarted()) {
				if (logDebug) {
					Logger.logDebugF("redis     ", Logger.Padding.SUCCESS, "creating new DynatraceLettuceTraceContext with active TraceTag '%s'.",
							tag);
				}

				return tag;
			}
			else {
				if (logDebug) {
					Logger.logDebugF("redis     ", Logger.Padding.ABORT, "No sub path active - won't create DynatraceLettuceSpanContext with local link. TraceTag '%s'.",
							tag);
				}
			}
		}
		else {
			if (logDebug) {
				Logger.logDebug("redis     ", Logger.Padding.ABORT, "sensor disabled - won't create DynatraceLettuceSpanContext with local link.");
			}
		}

		// no tag
		return null;
	}
}
