/*
 * Converts between enum constants and the integer hive handles passed to ConfigInterface and
 * ConfigHub. from inverts getHandle, so from(2) gives UemConfig, and any other value, such as
 * from(3), gives null.
 */
package com.dynatrace.agent.config.core;

public enum ConfigHiveHandle {
	RuntimeConfig(1), UemConfig(2), ;

	private final int handle;

	private ConfigHiveHandle(int handle) {
		this.handle = handle;
	}

	public int getHandle() {
		return handle;
	}

	public static ConfigHiveHandle from(int hiveHandle) {
		switch (hiveHandle) {
			case 1:
				return RuntimeConfig;
			case 2:
				return UemConfig;
			default:
				return null;
		}
	}
}
