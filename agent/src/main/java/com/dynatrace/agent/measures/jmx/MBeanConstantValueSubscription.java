/*
 * A constant gauge reported from the extension source with SUM aggregation. The matching MBean
 * subscription is attached after construction through setSubscription and stays null until then.
 * Equality adds the value, compared bitwise, to the superclass check.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MetricSubscription;
import com.dynatrace.agent.measures.core.MetricType;

/**
 * A metric of an extension whose value is a fixed number ("const:" in the extension JSON), reported
 * once for each split of the MBeans its subscription matches.
 */
public final class MBeanConstantValueSubscription extends MetricSubscription {

	private final double value;

	/**
	 * Not read by this class's equals, hashCode or toString.
	 */
	private MBeanSubscription subscription;

	public MBeanConstantValueSubscription(String pluginId, String timeseriesKey, double value) {
		super(pluginId, timeseriesKey, AggregationType.SUM, false, false, Double.NaN, Double.NaN);
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public MBeanSubscription getSubscription() {
		return subscription;
	}

	public void setSubscription(MBeanSubscription subscription) {
		this.subscription = subscription;
	}

	@Override
	public MBeanSubscriptionSource getSource() {
		return MBeanSubscriptionSource.EXTENSION;
	}

	@Override
	public MetricType getMetricType() {
		return MetricType.GAUGE;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(value);
		// Folds the 64 bits of the value into an int the same way Double.hashCode does, so values
		// equal under equals also hash alike.
		return 31 * super.hashCode() + (int) (bits ^ (bits >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		// The cast runs only after super.equals has returned true. Comparing bits makes NaN equal
		// to NaN but 0.0 unequal to -0.0.
		return super.equals(obj) && Double.doubleToLongBits(value) == Double.doubleToLongBits(((MBeanConstantValueSubscription) obj).value);
	}

	@Override
	public String toString() {
		return "MBeanConstantValueSubscription[timeseriesKey=" + getTimeseriesKey() + ", value=" + value + "]";
	}
}
