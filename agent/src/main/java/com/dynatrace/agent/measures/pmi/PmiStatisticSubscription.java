/*
 * Describes one configured statistic to read from a PMI module: the statistic's name, which part
 * of its value to take (a StatisticValue), and the aggregation settings inherited from
 * MetricSubscription. A PmiSubscription links each instance back to itself when it is built. The
 * numeric statistic id starts unresolved and is stored later through setStatisticId.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MetricSubscription;
import com.dynatrace.agent.measures.pmi.PmiHelper.StatisticValue;

/**
 * Configured PMI statistic metric subscription for a specific metric and a certain PMI statistic.
 */
public final class PmiStatisticSubscription extends MetricSubscription {

	private final String statisticName;

	/**
	 * -2 marks the id as not yet resolved, and hasStatisticId tests only for this value. A stored
	 * -1, which PmiHelper.getStatisticId returns for an unknown name in PmiProbe, therefore still
	 * counts as resolved.
	 */
	private int statisticId = -2;

	private final StatisticValue statisticValue;
	private PmiSubscription subscription;

	public PmiStatisticSubscription(String pluginId, String timeseriesKey, String statisticName, StatisticValue statisticValue) {
		// Short form: the values are summed, with no delta and no rate, and NaN for both the
		// minimum and maximum bound.
		super(pluginId, timeseriesKey, AggregationType.SUM, false, false, Double.NaN, Double.NaN);
		this.statisticName = statisticName;
		this.statisticValue = statisticValue;
	}

	public PmiStatisticSubscription(String pluginId, String timeseriesKey, AggregationType aggregationType, boolean delta, boolean rate, double minValue, double maxValue,
			String statisticName, StatisticValue statisticValue) {
		super(pluginId, timeseriesKey, aggregationType, delta, rate, minValue, maxValue);
		this.statisticName = statisticName;
		this.statisticValue = statisticValue;
	}

	/**
	 * Package-private; the PmiSubscription constructor calls it for every statistic it receives,
	 * so getSubscription returns null before that.
	 */
	void setSubscription(PmiSubscription subscription) {
		this.subscription = subscription;
	}
	
	public PmiSubscription getSubscription() {
		return subscription;
	}

	public String getStatisticName() {
		return statisticName;
	}

	public boolean hasStatisticId() {
		return statisticId != -2;
	}

	public int getStatisticId() {
		return statisticId;
	}

	public void setStatisticId(int statisticId) {
		this.statisticId = statisticId;
	}

	public StatisticValue getStatisticValue() {
		return statisticValue;
	}

}
