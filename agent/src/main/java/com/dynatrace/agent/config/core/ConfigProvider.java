/*
 * Callback run by ConfigHub.notifyProviders to write values into a hive through the mapper.
 */
package com.dynatrace.agent.config.core;

public interface ConfigProvider {
	void onCreateConfig(ConfigMapper mapper, ConfigNodeReference source);
}
