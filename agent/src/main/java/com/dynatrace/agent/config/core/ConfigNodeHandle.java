/*
 * Names the two node handles sent to ConfigInterface: Config (1) for the current config, Source
 * (2) for the current source.
 */
package com.dynatrace.agent.config.core;

public enum ConfigNodeHandle {
	Config(1), Source(2), ;

	private final int handle;

	private ConfigNodeHandle(int handle) {
		this.handle = handle;
	}

	public int getHandle() {
		return handle;
	}
}
