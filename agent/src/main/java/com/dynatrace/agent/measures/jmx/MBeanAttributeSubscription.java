/*
 * Describes a metric subscription on one MBean attribute, optionally narrowed by an attribute
 * path, and decides whether that attribute may be queried right now. Two gates feed isEnabled: a
 * startup delay measured from the agent's startup time, and a list of slow timings that markSlow
 * appends to and markFast discards. equals and hashCode extend the superclass identity with only
 * the attribute name and path, so meType, the startup delay, the linked MBeanSubscription and the
 * recorded timings never make two subscriptions differ.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.MetricSubscription;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.extensions.ExtensionErrorType;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

/**
 * MBeanAttributeSubscription defines a subscription on a single MBean
 * attribute, optionally narrowed by an attribute path.
 */
public class MBeanAttributeSubscription extends MetricSubscription {

	private final String attributeName;
	private final AttributePath attributePath;
	private final MeType meType;

	/**
	 * Cached readiness flag. It starts true only for a zero delay and is set at most once by
	 * isReady(); nothing in this class sets it back to false.
	 */
	private boolean isReady;

	private MBeanSubscription subscription;

	/**
	 * Null means no slow query is currently recorded. markSlow creates the list on demand and
	 * markFast drops it, so a non-null list always holds at least one entry.
	 */
	private List<Timing> slowTimings;

	private final long startupQueryDelayMillis;

	public MBeanAttributeSubscription(String pluginId, String timeseriesKey, AggregationType aggregationType,
			boolean calculateDelta, boolean calculateRate, String attributeName, AttributePath attributePath,
			MeType meType) {
		// Passes NaN for both min and max and a zero startup delay, so a subscription built this
		// way is ready at once.
		this(pluginId, timeseriesKey, aggregationType, calculateDelta, calculateRate, Double.NaN, Double.NaN,
				attributeName, attributePath, meType, 0);
	}

	public MBeanAttributeSubscription(String pluginId, String timeseriesKey, AggregationType aggregationType,
			boolean calculateDelta, boolean calculateRate, String attributeName, AttributePath attributePath,
			MeType meType, long startupQueryDelay) {
		this(pluginId, timeseriesKey, aggregationType, calculateDelta, calculateRate, Double.NaN, Double.NaN,
				attributeName, attributePath, meType, startupQueryDelay);
	}

	public MBeanAttributeSubscription(String pluginId, String timeseriesKey, AggregationType aggregationType,
			boolean calculateDelta, boolean calculateRate, double minValue, double maxValue, String attributeName,
			AttributePath attributePath, MeType meType, long startupQueryDelay) {
		super(pluginId, timeseriesKey, aggregationType, calculateDelta, calculateRate, minValue, maxValue);
		this.attributeName = attributeName;
		// A null path, a null element list and an empty element list are all stored as null, so
		// hasAttributePath, equals, hashCode and toString treat them exactly like "no path".
		if (attributePath == null || attributePath.getPathElements() == null
				|| attributePath.getPathElements().size() == 0) {
			this.attributePath = null;
		} else {
			this.attributePath = attributePath;
		}
		this.meType = meType;
		startupQueryDelayMillis = startupQueryDelay;
		// Only a delay of exactly zero is ready immediately; any other value is decided later by
		// the time check in isReady().
		isReady = startupQueryDelay == 0;
	}

	public MBeanSubscription getSubscription() {
		return subscription;
	}

	public void setSubscription(MBeanSubscription subscription) {
		this.subscription = subscription;
	}

	/**
	 * @return the name of the subscribed attribute
	 */
	public String getAttributeName() {
		return attributeName;
	}

	public AttributePath getAttributePath() {
		return attributePath;
	}

	public boolean hasAttributePath() {
		return attributePath != null;
	}

	public MeType getMeType() {
		return meType;
	}

	/**
	 * Built from the same fields that equals compares, on top of the superclass hash, so equal
	 * subscriptions hash alike in sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime * result + ((attributePath == null) ? 0 : attributePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact class check comes after super.equals, so an instance never equals an object of
		// any other class, subclasses included.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MBeanAttributeSubscription other = (MBeanAttributeSubscription) obj;
		if (attributeName == null) {
			if (other.attributeName != null) {
				return false;
			}
		} else if (!attributeName.equals(other.attributeName)) {
			return false;
		}
		if (attributePath == null) {
			if (other.attributePath != null) {
				return false;
			}
		} else if (!attributePath.equals(other.attributePath)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MBeanAttributeSubscription[");
		sb.append("timeseriesKey=");
		sb.append(getTimeseriesKey());
		sb.append(", aggr=");
		sb.append(getAggregationType());
		sb.append(", delta=");
		sb.append(isDelta());
		sb.append(", attribute=");
		sb.append(attributeName);
		if (attributePath != null) {
			sb.append(", attributepath=");
			sb.append(attributePath);
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Each call adds one entry. Sustained slowness therefore grows the list until isEnabled turns
	 * false; markFast clears the whole history at once.
	 */
	public void markSlow(long duration, long cpu) {
		if (slowTimings == null) {
			slowTimings = new ArrayList<Timing>(6);
		}
		slowTimings.add(new Timing(duration, cpu));
	}

	public List<Timing> getSlowTimings() {
		return slowTimings;
	}

	public void markFast() {
		this.slowTimings = null;
	}

	/**
	 * Returns true once the startup query delay has elapsed since agent
	 * startup.
	 * 
	 * @return {@code true} if this attribute may be queried.
	 */
	private boolean isReady() {
		if (!isReady) {
			// Example: agent started at 10000 ms with a delay of 5000 ms gives false before 15000
			// ms and true from then on, and the result stays cached.
			if (System.currentTimeMillis() >= Agent.getAgentStartupTime() + startupQueryDelayMillis) {
				isReady = true;
			}
		}
		return isReady;
	}

	/**
	 * Returns true if this attribute is ready and has not exceeded the allowed
	 * number of performance violations.
	 * 
	 * @return {@code true} if this measure is enabled.
	 */
	public boolean isEnabled() {
		// With the option set to 5, the attribute stays enabled while at most 5 slow timings are
		// recorded; a sixth disables it until markFast clears the list. The + 1L makes the
		// comparison run in long arithmetic.
		return isReady() && (slowTimings == null || slowTimings.size() < AgentOptions.optionNumAllowedMetricPerformanceViolationsJava + 1L);
	}

	public void addError(ObjectName objectName, ExtensionErrorType errorType) {
	}

	/**
	 * One slow query measurement, holding the duration and cpu values exactly as they were passed
	 * to markSlow.
	 */
	public static class Timing {
		public final long duration;
		public final long cpu;

		public Timing(long duration, long cpu) {
			this.duration = duration;
			this.cpu = cpu;
		}
	}
}
