/*
 * Number holder that also maps its own path from the source to the same path in the config, with a
 * default. The mapping runs when providers are notified, and the value is read back when listeners
 * are notified.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigMapper;
import com.dynatrace.agent.config.core.ConfigNodeReference;
import com.dynatrace.agent.config.core.ConfigProvider;

class ProvidingNumberConfigHolder extends NumberConfigHolder implements ConfigProvider {
	private final long defaultValue;

	ProvidingNumberConfigHolder(ConfigHiveHandle hive, String path, long defaultValue) {
		super(path);
		this.defaultValue = defaultValue;
		// Registers as provider and listener with the same hive, so the path it maps is the path
		// it later reads.
		ConfigHub.registerProvider(hive, this);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public void onCreateConfig(ConfigMapper mapper, ConfigNodeReference source) {
		// Same path is used as source and destination, with the default supplied here.
		mapper.mapNumberWithDefault(path, defaultValue);
	}
}
