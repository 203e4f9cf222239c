/*
 * Turns a config reference into a value of type T.
 */
package com.dynatrace.agent.config.holder;

import com.dynatrace.agent.config.core.ConfigNodeReference;

public interface ConfigConsumer<T> {
	T get(ConfigNodeReference config);
}
