/*
 * Holds, in final fields, one validated JMX timeseries as built by the parser: the qualified key,
 * the query and splitting providers that select MBeans, the attribute and optional path to read,
 * and the delta, rate, aggregation and entity settings.
 */
package com.dynatrace.agent.measures.plugins;

import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.jmx.MBeanSplittingProvider;
import com.dynatrace.agent.measures.jmx.ObjectNameQuery;

import java.util.List;

public final class JmxPluginTimeseries {

	/**
	 * Plugin-qualified key, e.g. "web:requests" when built by the parser.
	 */
	private final String timeseriesKey;

	private final ObjectNameQuery objectNameQuery;
	private final List<MBeanSplittingProvider> splittingConfig;

	private final String attributeName;

	/**
	 * Null when no path, or a path with no elements, was configured.
	 */
	private final AttributePath attributePath;

	private final boolean calculateDelta;

	private final boolean calculateRate;

	private final AggregationType aggregationType;

	private final MeType meType;

	public JmxPluginTimeseries(String timeseriesKey, ObjectNameQuery objectNameQuery,
			List<MBeanSplittingProvider> splittingConfig, String attributeName, AttributePath attributePath,
			boolean calculateDelta, boolean calculateRate, AggregationType aggregationType, MeType meType) {
		this.timeseriesKey = timeseriesKey;
		this.objectNameQuery = objectNameQuery;
		this.splittingConfig = splittingConfig;
		this.attributeName = attributeName;
		this.attributePath = attributePath;
		this.calculateDelta = calculateDelta;
		this.calculateRate = calculateRate;
		this.aggregationType = aggregationType;
		this.meType = meType;
	}

	public String getTimeseriesKey() {
		return timeseriesKey;
	}

	public ObjectNameQuery getObjectNameQuery() {
		return objectNameQuery;
	}

	public List<MBeanSplittingProvider> getSplittingConfig() {
		return splittingConfig;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public AttributePath getAttributePath() {
		return attributePath;
	}

	public boolean isCalculateDelta() {
		return calculateDelta;
	}

	public boolean isCalculateRate() {
		return calculateRate;
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	public MeType getMeType() {
		return meType;
	}

	/**
	 * Throws NullPointerException if meType is null; the parser supplies a value on every path
	 * that returns a timeseries.
	 */
	public int getMeTypeIntValue() {
		return meType.getIntValue();
	}
}
