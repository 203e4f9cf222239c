/*
 * Caches whatever the consumer builds from the config reference on each notification, and returns
 * it from get; it is null until the first notification.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigListener;
import com.dynatrace.agent.config.core.ConfigNodeReference;

class StructuredConfigHolder<T> implements ConfigHolder<T>, ConfigListener {
	private final ConfigConsumer<T> consumer;
	private T value;

	/**
	 * Does not register; subclasses use this and register themselves.
	 */
	StructuredConfigHolder(ConfigConsumer<T> consumer) {
		this.consumer = consumer;
	}

	public StructuredConfigHolder(ConfigHiveHandle hive, ConfigConsumer<T> consumer) {
		this(consumer);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public void onConfigChanged(ConfigNodeReference config) {
		value = consumer.get(config);
	}
}
