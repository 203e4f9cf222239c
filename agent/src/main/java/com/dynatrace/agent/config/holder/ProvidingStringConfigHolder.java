/*
 * String holder that also maps its own path from the source to the same path in the config, with a
 * non-null default. The mapping runs when providers are notified, and the value is read back when
 * listeners are notified.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigMapper;
import com.dynatrace.agent.config.core.ConfigNodeReference;
import com.dynatrace.agent.config.core.ConfigProvider;
import com.dynatrace.agent.util.ArgUtils;

class ProvidingStringConfigHolder extends StringConfigHolder implements ConfigProvider {
	private final String defaultValue;

	ProvidingStringConfigHolder(ConfigHiveHandle hive, String path, String defaultValue) {
		super(path);
		// Checked here at construction, so a null default is rejected before the holder registers
		// anywhere.
		this.defaultValue = ArgUtils.requireNonNull(defaultValue, "defaultValue");
		// Registers as provider and listener with the same hive, so the path it maps is the path
		// it later reads.
		ConfigHub.registerProvider(hive, this);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public void onCreateConfig(ConfigMapper mapper, ConfigNodeReference source) {
		mapper.mapStringWithDefault(path, defaultValue);
	}
}
