/*
 * Reports a constant-value subscription as a PluginMeasurement for one set of dimensions. The
 * value, key, metric type and rate flag come from the subscription, the dimensions from the
 * MBeanSubscriptionInstance. No measurement state is held beyond these two references.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.MetricType;
import com.dynatrace.agent.measures.core.PluginMeasurement;

/**
 * Represents a single instance of a MBeanConstantValueSubscription, i.e. a
 * value for a set of dimensions
 * 
 */
public final class MBeanConstantValueSubscriptionInstance implements PluginMeasurement {

	/**
	 * Both references are final, so the pairing of dimensions and subscription cannot change after
	 * construction.
	 */
	private final MBeanSubscriptionInstance instance;
	private final MBeanConstantValueSubscription subscription;

	/**
	 * Creates a new MBeanConstantValueSubscriptionInstance.
	 */
	public MBeanConstantValueSubscriptionInstance(MBeanSubscriptionInstance instance,
			MBeanConstantValueSubscription subscription) {
		this.instance = instance;
		this.subscription = subscription;
	}

	public MBeanSubscriptionInstance getMBeanSubscriptionInstance() {
		return instance;
	}

	public MBeanConstantValueSubscription getSubscription() {
		return subscription;
	}

	public String getPluginId() {
		return subscription.getPluginId();
	}

	@Override
	public String getTimeseriesKey() {
		return subscription.getTimeseriesKey();
	}

	@Override
	public MetricType getMetricType() {
		return subscription.getMetricType();
	}

	@Override
	public Dimension[] getDimensions() {
		return instance.getDimensions();
	}

	@Override
	public double getValue() {
		// Taken from the subscription rather than from this instance, so every instance of one
		// subscription reports the same number whatever its dimensions are.
		return subscription.getValue();
	}

	@Override
	public boolean isRateCalculationRequired() {
		return subscription.isRateCalculationRequired();
	}

	@Override
	public int getMeTypeIntValue() {
		return -1; // no monitored entity type for constant values
	}
}
