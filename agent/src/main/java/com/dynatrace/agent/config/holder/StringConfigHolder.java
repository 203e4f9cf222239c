/*
 * Caches a string read at a fixed path under the config reference on each notification, and
 * returns it from get; it is null until the first notification.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigListener;
import com.dynatrace.agent.config.core.ConfigNodeReference;

class StringConfigHolder implements ConfigHolder<String>, ConfigListener {
	final String path;
	private String value;

	/**
	 * Does not register; subclasses use this and register themselves.
	 */
	StringConfigHolder(String path) {
		this.path = path;
	}

	public StringConfigHolder(ConfigHiveHandle hive, String path) {
		this(path);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public String get() {
		return value;
	}

	@Override
	public void onConfigChanged(ConfigNodeReference config) {
		value = config.getValueString(path);
	}
}
