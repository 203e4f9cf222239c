/*
 * Singleton sensor for MongoDB introspection that owns a MongoDbSensorConfig and a per-thread
 * MongoDBState. getState(tag) hands out that state through getOrCreate on a SensorStateThreadLocal
 * whose initialValue builds a fresh MongoDBState. The introspection methods share state between
 * enter and exit only through this accessor.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

public final class MongoDbSensor extends Sensor {
	
	/**
	 * Created eagerly when the class loads; the wrapper's static fields call get() and receive
	 * this same object.
	 */
	private static final MongoDbSensor instance = new MongoDbSensor();
	
	public static MongoDbSensor get() {
		return instance;
	}
	
	private final MongoDbSensorConfig config = new MongoDbSensorConfig();
	public MongoDbSensorConfig getConfig() {
		return config;
	}

	/**
	 * Uses the same debug flag that gates the introspection methods' logging.
	 */
	@Override
	public boolean isDebug() {
		return DebugFlags.debugMongoDbIntrospectionJava;
	}
	
	/**
	 * Called at the start of every introspection method, enter and exit alike.
	 */
	public static MongoDBState getState(final TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}
	
	private final SensorStateThreadLocal<MongoDBState> state = new SensorStateThreadLocal<MongoDBState>() {
		@Override
		public MongoDBState initialValue() {
			return new MongoDBState();
		};
	};
	
	@Override
	protected void handleSensorConfigurationChange() {
	}
	
	private MongoDbSensor() {
		super(SensorConstants.KEY_JAVA_MONGODB,
		      SensorConstants.FLAG_MONGODB,
		      SensorConstants.SENSOR_ID_MONGODB,
		      "mongodb   ");
	}
}
