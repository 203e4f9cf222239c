/*
 * Consumer that also writes the mappings it later reads, letting one object define both sides of a
 * structured value.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigMapper;
import com.dynatrace.agent.config.core.ConfigNodeReference;

public interface ProvidingConfigConsumer<T> extends ConfigConsumer<T> {
	void provide(ConfigMapper mapper, ConfigNodeReference source);
}
