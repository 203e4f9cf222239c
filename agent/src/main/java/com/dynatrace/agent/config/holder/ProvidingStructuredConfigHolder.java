/*
 * Structured holder whose one consumer does both jobs: provide writes mappings when providers are
 * notified, and get builds the value from the config when listeners are notified.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigMapper;
import com.dynatrace.agent.config.core.ConfigNodeReference;
import com.dynatrace.agent.config.core.ConfigProvider;

class ProvidingStructuredConfigHolder<T> extends StructuredConfigHolder<T> implements ConfigProvider {
	private final ProvidingConfigConsumer<T> consumer;

	ProvidingStructuredConfigHolder(ConfigHiveHandle hive, ProvidingConfigConsumer<T> consumer) {
		// The same consumer goes to the superclass for reading and is kept here as a
		// ProvidingConfigConsumer so provide can be called.
		super(consumer);
		this.consumer = consumer;
		// Registers as provider and listener with the same hive, so its mappings land where its
		// value is read.
		ConfigHub.registerProvider(hive, this);
		ConfigHub.registerListener(hive, this);
	}

	@Override
	public void onCreateConfig(ConfigMapper mapper, ConfigNodeReference source) {
		consumer.provide(mapper, source);
	}
}
