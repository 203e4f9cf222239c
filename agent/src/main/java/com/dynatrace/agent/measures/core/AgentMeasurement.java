/*
 * Read-only view of one measurement: numeric series id, dimensions, value and a pid-dimension
 * flag, each getter marked CalledByNativeAgent.
 */
package com.dynatrace.agent.measures.core;

import com.dynatrace.agent.CalledByNativeAgent;

public interface AgentMeasurement {

	@CalledByNativeAgent
	public long getTimeseriesId();

	@CalledByNativeAgent
	public Dimension[] getDimensions();

	@CalledByNativeAgent
	public double getValue();

	@CalledByNativeAgent
	public boolean shouldIncludePidDimension();
}
