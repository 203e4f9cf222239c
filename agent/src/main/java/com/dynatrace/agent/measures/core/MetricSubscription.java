/*
 * Describes one plugin subscription: the target series key, how samples are aggregated, whether
 * delta and rate are derived, and the clamping bounds, all fixed at construction. getSource and
 * getMetricType return PLUGIN and NONE here and are not final, so subclasses can report others.
 * Identity rests on a subset of the fields, which decides which subscriptions count as the same in
 * hashed collections.
 */
package com.dynatrace.agent.measures.core;

import com.dynatrace.agent.measures.jmx.MBeanSubscriptionSource;

public abstract class MetricSubscription {

	private final String pluginId;
	private final String timeseriesKey;
	private final AggregationType aggregationType;
	private final boolean calculateDelta;
	private final boolean calculateRate;
	private final double minValue;
	private final double maxValue;

	public MetricSubscription(String pluginId, String timeseriesKey, AggregationType aggregationType,
			boolean calculateDelta, boolean calculateRate, double minValue, double maxValue) {
		super();
		this.pluginId = pluginId;
		this.timeseriesKey = timeseriesKey;
		this.aggregationType = aggregationType;
		this.calculateDelta = calculateDelta;
		this.calculateRate = calculateRate;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Base default; subclasses can override it.
	 */
	public MBeanSubscriptionSource getSource() {
		return MBeanSubscriptionSource.PLUGIN;
	}

	public String getPluginId() {
		return pluginId;
	}

	public String getTimeseriesKey() {
		return timeseriesKey;
	}

	public MetricType getMetricType() {
		return MetricType.NONE;
	}

	public AggregationType getAggregationType() {
		return this.aggregationType;
	}

	public boolean isDelta() {
		return calculateDelta;
	}

	public boolean isRateCalculationRequired() {
		return calculateRate;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aggregationType == null) ? 0 : aggregationType.hashCode());
		result = prime * result + (calculateDelta ? 1231 : 1237);
		result = prime * result + (calculateRate ? 1231 : 1237);
		result = prime * result + ((timeseriesKey == null) ? 0 : timeseriesKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass rather than instanceof keeps instances of different subclasses unequal even
		// when all compared fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MetricSubscription other = (MetricSubscription) obj;

		if (aggregationType != other.aggregationType) {
			return false;
		}
		if (calculateDelta != other.calculateDelta) {
			return false;
		}
		if (calculateRate != other.calculateRate) {
			return false;
		}
		// Null-safe key comparison where two null keys count as equal.
		if (timeseriesKey == null) {
			if (other.timeseriesKey != null) {
				return false;
			}
		} else if (!timeseriesKey.equals(other.timeseriesKey)) {
			return false;
		}
		return true;
	}
}
