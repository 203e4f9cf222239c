/*
 * Caches a boolean read at a fixed path under the config reference each time it is notified, and
 * returns it from get. Before the first notification get returns false.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigListener;
import com.dynatrace.agent.config.core.ConfigNodeReference;

class BooleanConfigHolder implements ConfigHolder<Boolean>, ConfigListener {
	final String path;
	/**
	 * Volatile, so threads calling get see the latest value written by onConfigChanged.
	 */
	private volatile boolean value;

	/**
	 * Does not register; subclasses use this and register themselves.
	 */
	BooleanConfigHolder(String path) {
		this.path = path;
	}

	BooleanConfigHolder(ConfigHiveHandle hive, String path) {
		this(path);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public Boolean get() {
		return value;
	}

	@Override
	public void onConfigChanged(ConfigNodeReference config) {
		value = config.getValueBool(path);
	}
}
