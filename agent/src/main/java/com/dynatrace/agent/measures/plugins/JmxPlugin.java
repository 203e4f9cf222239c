/*
 * Holds one parsed JMX plugin: its name, the timeseries it defines, and the delay before the first
 * query, which the parser converts from seconds to milliseconds.
 */
package com.dynatrace.agent.measures.plugins;

import java.util.List;

public final class JmxPlugin {

	private final String name;

	private final List<JmxPluginTimeseries> timeseries;

	private final long startupQueryDelayMillis;

	public JmxPlugin(String name, List<JmxPluginTimeseries> timeseries, long startupQueryDelayMillis) {
		this.name = name;
		this.timeseries = timeseries;
		this.startupQueryDelayMillis = startupQueryDelayMillis;
	}

	public String getName() {
		return name;
	}

	public List<JmxPluginTimeseries> getTimeseries() {
		return timeseries;
	}

	public long getStartupQueryDelay() {
		return startupQueryDelayMillis;
	}
}
