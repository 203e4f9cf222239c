/*
 * Implements PluginMeasurement for one statistic subscription within one PmiSubscriptionInstance.
 * Values passed to bookValue go into an AggregatedValue created from the statistic's settings, and
 * getValue reads the result back. The timeseries key and rate flag come from the statistic
 * subscription, and the dimensions come from the owning subscription instance. Between measurement
 * rounds, initForNewMeasurment hands the reset to the aggregate.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.measures.core.AggregatedValue;
import com.dynatrace.agent.measures.core.AggregatedValueDelta;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.MetricType;
import com.dynatrace.agent.measures.core.PluginMeasurement;

/**
 * Aggregated measurement of one statistic subscription within a subscription instance.
 */
public final class PmiStatisticSubscriptionInstance implements PluginMeasurement {

	private final PmiSubscriptionInstance subscriptionInstance;
	private final PmiStatisticSubscription statisticSubscription;

	private final AggregatedValue value;

	public PmiStatisticSubscriptionInstance(PmiSubscriptionInstance subscriptionInstance, PmiStatisticSubscription statisticSubscription) {
		this.subscriptionInstance = subscriptionInstance;
		this.statisticSubscription = statisticSubscription;
		// Delta statistics get an AggregatedValueDelta built from the aggregation type alone, so
		// the min/max bounds apply only in the non-delta case.
		if (statisticSubscription.isDelta()) {
			this.value = new AggregatedValueDelta(statisticSubscription.getAggregationType());
		} else {
			this.value = new AggregatedValue(statisticSubscription.getAggregationType(), statisticSubscription.getMinValue(), statisticSubscription.getMaxValue());
		}
	}

	public PmiStatisticSubscription getStatisticSubscription() {
		return statisticSubscription;
	}

	@Override
	public String getTimeseriesKey() {
		return statisticSubscription.getTimeseriesKey();
	}

	@Override
	public MetricType getMetricType() {
		return MetricType.NONE;
	}

	/**
	 * Every statistic instance under the same subscription instance returns that instance's array,
	 * so they all report identical dimensions.
	 */
	@Override
	public Dimension[] getDimensions() {
		return subscriptionInstance.getDimensions();
	}

	@Override
	public double getValue() {
		return value.getValue();
	}

	@Override
	public boolean isRateCalculationRequired() {
		return statisticSubscription.isRateCalculationRequired();
	}

	public void initForNewMeasurment() {
		value.initForNewMeasurments();
	}

	public void bookValue(Number value) {
		this.value.addValue(value);
	}

	/**
	 * Always reports the process group instance type, whatever the module.
	 */
	@Override
	public int getMeTypeIntValue() {
		return MeType.PROCESS_GROUP_INSTANCE.getIntValue();
	}
}
