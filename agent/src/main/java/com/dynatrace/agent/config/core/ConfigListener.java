/*
 * Callback run by ConfigHub.notifyListeners with a reference to the hive's current config.
 */
package com.dynatrace.agent.config.core;

public interface ConfigListener {
	void onConfigChanged(ConfigNodeReference config);
}
