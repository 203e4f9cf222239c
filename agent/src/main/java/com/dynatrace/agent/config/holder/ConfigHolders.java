/*
 * Factory methods that bind every holder to the RuntimeConfig hive. Each holder returned registers
 * as both provider and listener, so it supplies its mapping when providers are notified and
 * refreshes its value when listeners are notified.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;

@SuppressWarnings("java:S1192")
public class ConfigHolders {
	private static final ConfigHiveHandle HIVE = ConfigHiveHandle.RuntimeConfig;

	public static ConfigHolder<Boolean> make(String path, boolean defaultValue) {
		return new ProvidingBooleanConfigHolder(HIVE, path, defaultValue);
	}

	/**
	 * Overload resolution picks by default type: make("x", 5) has no int overload, so the int
	 * widens to long and a number holder is returned.
	 */
	public static ConfigHolder<Long> make(String path, long defaultValue) {
		return new ProvidingNumberConfigHolder(HIVE, path, defaultValue);
	}

	public static ConfigHolder<String> make(String path, String defaultValue) {
		return new ProvidingStringConfigHolder(HIVE, path, defaultValue);
	}

	public static <T> ConfigHolder<T> makeStructured(ProvidingConfigConsumer<T> consumer) {
		return new ProvidingStructuredConfigHolder<>(HIVE, consumer);
	}
}
