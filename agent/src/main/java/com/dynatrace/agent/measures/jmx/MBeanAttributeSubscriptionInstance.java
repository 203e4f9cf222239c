/*
 * Couples one MBeanAttributeSubscription with one MBeanSubscriptionInstance, meaning one set of
 * dimensions, and owns the aggregated value measured for that pair. Key, metric type, rate flag
 * and attribute details are read live from the subscription, while the dimensions come from the
 * instance. Each measurement round calls initForNewMeasurment, then books the values read from the
 * MBean through bookValue; afterwards getValue and isAvailable report the aggregate. Errors are
 * forwarded to the shared subscription, and a numeric parsing failure is remembered on this
 * instance.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.AggregatedValue;
import com.dynatrace.agent.measures.core.AggregatedValueDelta;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.MetricType;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.extensions.ExtensionErrorType;

import javax.management.ObjectName;

/**
 * Represents a single instance of a MBeanAttributeSubscription, i.e. a value
 * for a set of dimensions
 * 
 */
public final class MBeanAttributeSubscriptionInstance implements PluginMeasurement {

	private final MBeanSubscriptionInstance instance;
	private final MBeanAttributeSubscription subscription;
	/**
	 * Owned by this instance alone, so instances of the same subscription with different
	 * dimensions aggregate separately.
	 */
	private final AggregatedValue value;
	private final MeType meType;
	/**
	 * A sticky flag: setNumericParsingFailed only sets it, and nothing in this class clears it
	 * again.
	 */
	private boolean numericParsingFailed;

	public MBeanAttributeSubscriptionInstance(MBeanSubscriptionInstance instance,
			MBeanAttributeSubscription subscription, MeType meType) {
		this.instance = instance;
		this.subscription = subscription;
		// Delta subscriptions get an AggregatedValueDelta without min and max; only the plain
		// AggregatedValue receives the subscription's bounds.
		if (subscription.isDelta()) {
			this.value = new AggregatedValueDelta(subscription.getAggregationType());
		} else {
			this.value = new AggregatedValue(subscription.getAggregationType(), subscription.getMinValue(),
					subscription.getMaxValue());
		}
		this.meType = meType;
	}

	public MBeanSubscriptionInstance getMBeanSubscriptionInstance() {
		return instance;
	}

	public MBeanAttributeSubscription getSubscription() {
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
		return value.getValue();
	}

	@Override
	public boolean isRateCalculationRequired() {
		return subscription.isRateCalculationRequired();
	}

	public String getAttributeName() {
		return subscription.getAttributeName();
	}

	public boolean hasAttributePath() {
		return subscription.hasAttributePath();
	}

	public AttributePath getAttributePath() {
		return subscription.getAttributePath();
	}

	public boolean isAvailable() {
		return value.isAvailable();
	}

	public void initForNewMeasurment() {
		value.initForNewMeasurments();
	}

	/**
	 * Values go into the aggregator chosen in the constructor, so delta or plain handling follows
	 * the subscription's isDelta setting.
	 */
	public void bookValue(Number value) {
		this.value.addValue(value);
	}

	public boolean hasNumericParsingFailed() {
		return numericParsingFailed;
	}

	public void setNumericParsingFailed() {
		this.numericParsingFailed = true;
	}

	@Override
	public int getMeTypeIntValue() {
		return meType.getIntValue();
	}

	/**
	 * Errors are not kept here; they are recorded on the subscription together with the ObjectName
	 * they concern.
	 */
	public void addError(ObjectName objectName, ExtensionErrorType error) {
		subscription.addError(objectName, error);
	}
}
