/*
 * Static entry point for the MongoDB client-builder hook. It forwards every call to one shared
 * MongoDbEventIntrospection instance and traces the call when the sensor is in debug mode. Any
 * Throwable is logged and then handed to rethrowIfNecessary, which decides whether it reaches the
 * instrumented code.
 */
package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.mongodb.MongoDbSensor;

public final class MongoDbEventIntrospectionWrapper {

	/**
	 * Declaration order matters here. The sensor must be initialised before LOGGING_PREFIX and
	 * utils, which read it during class initialisation.
	 */
	private static final Sensor sensor = MongoDbSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final MongoDbEventIntrospection originalIntrospection = new MongoDbEventIntrospection();

	/**
	 * The class only offers static calls, so constructing it is an error.
	 */
	private MongoDbEventIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void MongoClientBuilderBuildEnter(java.lang.Object builderObj) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDbEventIntrospection.class, "MongoClientBuilderBuildEnter", null);
			}
			originalIntrospection.MongoClientBuilderBuildEnter(builderObj);
		} catch (Throwable ex) {
			utils.logException("MongoDbEventIntrospection.MongoClientBuilderBuildEnter", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

}
