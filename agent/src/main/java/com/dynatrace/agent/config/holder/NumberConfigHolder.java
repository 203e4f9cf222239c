/*
 * Caches a long read at a fixed path under the config reference on each notification, and returns
 * it boxed from get; it is 0 until the first notification.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigListener;
import com.dynatrace.agent.config.core.ConfigNodeReference;

class NumberConfigHolder implements ConfigHolder<Long>, ConfigListener {
	final String path;
	private long value;

	/**
	 * Does not register; subclasses use this and register themselves.
	 */
	NumberConfigHolder(String path) {
		this.path = path;
	}

	public NumberConfigHolder(ConfigHiveHandle hive, String path) {
		this(path);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public Long get() {
		return value;
	}

	@Override
	public void onConfigChanged(ConfigNodeReference config) {
		value = config.getValueNumber(path);
	}
}
