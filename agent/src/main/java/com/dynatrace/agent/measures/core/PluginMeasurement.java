/*
 * Read-only view of one plugin measurement for the native agent: series key, metric type,
 * dimensions, value, rate flag and the integer entity-type code.
 */
package com.dynatrace.agent.measures.core;

import com.dynatrace.agent.CalledByNativeAgent;

public interface PluginMeasurement {

	@CalledByNativeAgent
	public String getTimeseriesKey();

	@CalledByNativeAgent
	public MetricType getMetricType();

	@CalledByNativeAgent
	public Dimension[] getDimensions();

	@CalledByNativeAgent
	public double getValue();

	@CalledByNativeAgent
	public boolean isRateCalculationRequired();

	@CalledByNativeAgent
	public int getMeTypeIntValue();
}
