/*
 * Read side of a config value kept up to date elsewhere.
 */
package com.dynatrace.agent.config.holder;

public interface ConfigHolder<T> {
	T get();
}
