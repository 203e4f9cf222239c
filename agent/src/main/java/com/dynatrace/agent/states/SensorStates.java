/*
 * Keeps a global registry of up to 64 state factories and, in each instance, one state slot per
 * registered index. getOrCreateSensorState fills an empty slot lazily from the factory registered
 * at that index.
 */
package com.dynatrace.agent.states;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SensorStates {

	private static final int MAX_NUM_SENSOR_STATES = 64;

	private static final AtomicReferenceArray<SensorStateThreadLocal<?>> sensorStateFactories = new AtomicReferenceArray<SensorStateThreadLocal<?>>(
			MAX_NUM_SENSOR_STATES);
	private static int nextSensorStateId = 0;

	public static int registerSensorStateFactory(SensorStateThreadLocal<?> factory) {
		synchronized (sensorStateFactories) {
			// When assertions are off, registering a 65th factory makes set throw
			// IndexOutOfBoundsException instead.
			assert nextSensorStateId < MAX_NUM_SENSOR_STATES;
			int index = nextSensorStateId++;
			sensorStateFactories.set(index, factory);
			return index;
		}
	}

	private final SensorState[] sensorStates = new SensorState[MAX_NUM_SENSOR_STATES];

	public SensorState getSensorState(int index) {
		return sensorStates[index];
	}

	public void resetSensorState(int index) {
		sensorStates[index] = null;
	}

	public SensorState getOrCreateSensorState(int index) {
		SensorState res = sensorStates[index];
		if (res == null) {
			SensorStateThreadLocal<?> factory = sensorStateFactories.get(index);
			assert factory != null;

			// When assertions are off, an unregistered index returns null and leaves the slot
			// empty.
			if (factory != null) {
				res = factory.initialValue();
				assert res != null;
				sensorStates[index] = res;
			}
		}
		return res;
	}
}
