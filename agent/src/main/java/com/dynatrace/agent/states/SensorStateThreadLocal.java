/*
 * Typed handle to one sensor-state slot: its constructor claims an index from SensorStates, and
 * its methods read, create or clear that slot in a given TraceTag's store.
 */
package com.dynatrace.agent.states;

import com.dynatrace.agent.TraceTag;

public abstract class SensorStateThreadLocal<T extends SensorState> {
	private final int index;

	public SensorStateThreadLocal() {
		index = SensorStates.registerSensorStateFactory(this);
	}

	public T getOrCreate(TraceTag tag) {
		return (T) tag.sensorStates.getOrCreateSensorState(index);
	}

	public T get(TraceTag tag) {
		return (T) tag.sensorStates.getSensorState(index);
	}

	public void resetState(TraceTag tag) {
		tag.sensorStates.resetSensorState(index);
	}

	public abstract T initialValue();

}
