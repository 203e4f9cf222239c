package com.dynatrace.agent.introspection.itra;

import com.dynatrace.agent.states.SensorState;

/**
 * Container object for global data associated with an instance of
 * ImsResourceAdapterSensor. This data will be shared between different
 * introspection classes of a sensor.
 */
public final class ItraState extends SensorState {

	/**
	 * This field determines if ITRA data should be gathered at the current
	 * moment.
	 */
	private boolean captureItra = true;

	/**
	 * @return {@code true} if ITRA data should be gathered, or {@code false}
	 *         if not.
	 */
	public boolean isCaptureItra() {
		// Starts as true, so capture is on until a caller turns it off.
		return captureItra;
	}

	/**
	 * Sets the flag indicating if ITRA data should be gathered.
	 */
	public void setCaptureItra(boolean captureItra) {
		// The flag is a plain field that stays set until the next call changes it.
		this.captureItra = captureItra;
	}
}
