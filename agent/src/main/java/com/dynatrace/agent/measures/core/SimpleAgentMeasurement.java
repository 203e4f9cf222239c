/*
 * Holds an AgentMeasurement whose getters return the constructor arguments; the dimensions array
 * is stored as passed, so it is shared with the caller.
 */
package com.dynatrace.agent.measures.core;

public final class SimpleAgentMeasurement implements AgentMeasurement {

	private final long timeseriesId;
	private final Dimension[] dimensions;
	private final double value;
	private final boolean includePidDimension;

	public SimpleAgentMeasurement(long timeseriesId, Dimension[] dimensions, double value, boolean includePidDimension) {
		super();
		this.timeseriesId = timeseriesId;
		this.dimensions = dimensions;
		this.value = value;
		this.includePidDimension = includePidDimension;
	}

	public long getTimeseriesId() {
		return timeseriesId;
	}

	public Dimension[] getDimensions() {
		return dimensions;
	}

	public double getValue() {
		return value;
	}

	public boolean shouldIncludePidDimension() {
		return includePidDimension;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(timeseriesId);
		if (dimensions != null && dimensions.length > 0) {
			sb.append(" [");
			// The separator starts empty and becomes a comma after the first dimension, so no
			// comma leads the list.
			String sep = "";
			for (Dimension dimension : dimensions) {
				sb.append(sep);
				sep = ", ";
				sb.append(dimension.getKey());
				sb.append("=");
				sb.append(dimension.getValue());
			}
			sb.append("]");
		}
		sb.append(" = ");
		sb.append(value);
		return sb.toString();
	}
}
