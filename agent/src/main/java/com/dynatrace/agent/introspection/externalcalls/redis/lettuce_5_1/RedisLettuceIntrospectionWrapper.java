/*
 * Static entry point, marked as an introspection call, that forwards each
 * DefaultClientResources.Builder to one shared introspection instance. Any throwable is handed to
 * rethrowIfNecessary, which decides whether it propagates to the caller.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;

import io.lettuce.core.resource.DefaultClientResources;

public final class RedisLettuceIntrospectionWrapper {
	/**
	 * Static fields initialize in order, so the sensor must come first: the prefix and utils are
	 * derived from it.
	 */
	private final static Sensor sensor = RedisSensor.get();
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private final static RedisLettuceIntrospection originalIntrospection = new RedisLettuceIntrospection();

	// should never be called
	private RedisLettuceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}


@IntrospectionCall
	public static void DefaultClientResourcesBuilderBuild(DefaultClientResources.Builder builder) {
		try {
			originalIntrospection.DefaultClientResourcesBuilderBuild(builder);
		} catch (Throwable t) {
			// Throwables are caught, not declared, so the builder call sees an exception only when
			// rethrowIfNecessary rethrows it.
			utils.rethrowIfNecessary(t);
		}
	}
}
