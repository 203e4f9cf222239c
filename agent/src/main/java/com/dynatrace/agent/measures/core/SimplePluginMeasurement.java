/*
 * PluginMeasurement whose key, dimensions and value come from the constructor, while metric type
 * is always NONE, rate calculation is always off and the entity type is always process group
 * instance.
 */
package com.dynatrace.agent.measures.core;

public final class SimplePluginMeasurement implements PluginMeasurement {

	private final String timeseriesKey;
	private final Dimension[] dimensions;
	private final double value;

	public SimplePluginMeasurement(String timeseriesKey, Dimension[] dimensions, double value) {
		super();
		this.timeseriesKey = timeseriesKey;
		this.dimensions = dimensions;
		this.value = value;
	}

	public String getTimeseriesKey() {
		return timeseriesKey;
	}

	public MetricType getMetricType() {
		return MetricType.NONE;
	}

	public Dimension[] getDimensions() {
		return dimensions;
	}

	public double getValue() {
		return value;
	}

	public boolean isRateCalculationRequired() {
		return false;
	}

	public int getMeTypeIntValue() {
		// Yields 2, the code MeType gives PROCESS_GROUP_INSTANCE.
		return MeType.PROCESS_GROUP_INSTANCE.getIntValue();
	}

}
