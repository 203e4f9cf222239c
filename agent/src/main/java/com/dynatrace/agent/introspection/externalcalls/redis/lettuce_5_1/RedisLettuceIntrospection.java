/*
 * Installs the Redis tracing into a Lettuce DefaultClientResources.Builder. The builder's current
 * tracing is read by field name. If there is none, or it is disabled, it is replaced; an enabled
 * one is combined with ours in SideBySideTracing so it keeps running. One tracing instance is
 * created per introspection object and reused for every builder it handles.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;
import com.dynatrace.agent.util.Reflection;

import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.tracing.Tracing;

public class RedisLettuceIntrospection {

	private final DynatraceLettuceTracing dynatraceLettuceTracing;

	public RedisLettuceIntrospection() {
		dynatraceLettuceTracing = new DynatraceLettuceTracing();
	}

	public void DefaultClientResourcesBuilderBuild(DefaultClientResources.Builder builder) {
		// A null field and a disabled tracing are handled the same way: the existing value is
		// replaced outright.
		Tracing currentTracing = RedisSensor.get().getReflectiveInvoker().getField(Tracing.class, builder, "tracing").get();
		if (currentTracing == null || !currentTracing.isEnabled()) {

			if (RedisSensor.get().isDebug()) {
				Logger.logDebugF("redis     ", Logger.Padding.SUCCESS, "no foreign tracing, or disabled tracing found in DefaultClientResources.Builder. Will install DynatraceLettuceTracing as single tracer.");
			}

			builder.tracing(dynatraceLettuceTracing);
		}
		else {

			if (RedisSensor.get().isDebug()) {
				Logger.logDebugF("redis     ", Logger.Padding.SUCCESS, "found enabled foreign tracing '%s' in DefaultClientResources.Builder. Will be wrapped for side-by-side execution",
						Reflection.getObjectId(currentTracing));
			}

			// The existing tracing is passed as the second argument and our own tracing as the
			// first.
			builder.tracing(new SideBySideTracing(dynatraceLettuceTracing, currentTracing));
		}
	}
}
