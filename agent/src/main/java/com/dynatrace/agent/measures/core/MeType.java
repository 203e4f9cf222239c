package com.dynatrace.agent.measures.core;

/**
 * Monitored entity kind; the integer code is what reaches the native agent.
 */
public enum MeType {

	PROCESS_GROUP(1),

	/**
	 * Observed monitoring entity is a process group instance
	 */
	PROCESS_GROUP_INSTANCE(2);

	private final int intValue;

	private MeType(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}
}
