package com.dynatrace.agent.config.core;

/**
 * Holds the process-wide ConfigInterface that mappers and node references fetch on every call; get
 * returns null until set is called.
 */
public class ConfigSingleton {
	private static ConfigInterface instance;

	public static ConfigInterface get() {
		return instance;
	}

	public static void set(ConfigInterface instance) {
		ConfigSingleton.instance = instance;
	}
}
