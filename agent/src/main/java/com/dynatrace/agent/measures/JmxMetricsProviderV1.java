/*
 * JMX provider that subscribes to the default app-server metrics plus plugin-defined ones and
 * derives an idle-thread count before reporting. updatePlugins must run before anything is
 * captured, because it builds the tracker from both subscription lists and replaces any earlier
 * one whole. During capture, postProcess pairs each thread-count measurement with the busy
 * measurement that has the same dimensions. It drops the count from the output and adds count
 * minus busy under the idle key.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.core.SimplePluginMeasurement;
import com.dynatrace.agent.measures.extensions.JmxExtensionRegistry;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscription;
import com.dynatrace.agent.measures.jmx.MBeanSubscription;
import com.dynatrace.agent.measures.jmx.MBeanTracker;
import com.dynatrace.agent.measures.plugins.JmxPluginParser;
import com.dynatrace.agent.measures.plugins.RawPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JmxMetricsProviderV1 extends AbstractJmxMetricsProvider {

	/**
	 * Holds the lists from the latest updatePlugins call; both start empty until then.
	 */
	private List<MBeanSubscription> defaultSubscriptions = Collections.emptyList();
	private List<MBeanSubscription> pluginSubscriptions = Collections.emptyList();
	private final JmxExtensionRegistry jmxExtensionRegistry = new JmxExtensionRegistry();

	public JmxMetricsProviderV1(MBeanTracker.MBeanServerProvider platformMBeanServerProvider,
			MBeanServerRegistry mBeanServerRegistry) {
		super(platformMBeanServerProvider, mBeanServerRegistry);
	}

	public void updatePlugins(List<RawPlugin> rawPlugins) {
		// The default list is rebuilt on every call, so each new tracker gets fresh default
		// subscriptions next to the newly parsed plugin ones.
		List<MBeanSubscription> defaultSubscriptions = DefaultMetricSubscription.createDefaultSubscriptions();
		List<MBeanSubscription> pluginSubscriptions = JmxPluginParser.parse(rawPlugins);

		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug("metrics   ", "Default metric subscription:");
			for (MBeanSubscription subscription : defaultSubscriptions) {
				log(subscription);
			}

			Logger.logDebug("metrics   ", "Plugin metric subscription:");
			for (MBeanSubscription subscription : pluginSubscriptions) {
				log(subscription);
			}
		}

		this.defaultSubscriptions = defaultSubscriptions;
		this.pluginSubscriptions = pluginSubscriptions;

		// The combined list puts the defaults first, then the plugin subscriptions.
		List<MBeanSubscription> allSubscriptions = new ArrayList<>();
		allSubscriptions.addAll(defaultSubscriptions);
		allSubscriptions.addAll(pluginSubscriptions);

		// Replacing the tracker drops the previous one, and later captures use only the new
		// subscriptions.
		mBeanTracker = new MBeanTracker(allSubscriptions, platformMBeanServerProvider, mBeanServerRegistry);
	}

	private static void log(MBeanSubscription subscription) {
		Logger.logDebug("metrics   ", "  Object name: " + subscription.getObjectNameQuery());
		for (MBeanAttributeSubscription attributeSubscription : subscription.getAttributeSubscriptions()) {
			Logger.logDebug("metrics   ", Logger.Padding.INFO, "Timeseries key: " + attributeSubscription.getTimeseriesKey() + ", attribute " + attributeSubscription.getAttributeName());
		}
	}

	@Override
	protected List<PluginMeasurement> postProcess(List<PluginMeasurement> measurements) {
		// Keyed by dimension list because Arrays.asList lists compare element by element.
		// Measurements whose Dimension elements are equal therefore share one entry.
		Map<List<Dimension>, IdleThreadsCalculation> threadIdle = new HashMap<>();
		List<PluginMeasurement> res = new ArrayList<>();
		for (PluginMeasurement measurement : measurements) {
			// The thread count is only an input for the idle figure and is left out of the result,
			// while busy is both kept and recorded.
			if (measurement.getTimeseriesKey().equals(DefaultMetricSubscription.TOMCAT_CURRENT_THREAD_COUNT)) {
				IdleThreadsCalculation calculation = getOrCreate(threadIdle, measurement);
				calculation.threadCount = measurement;
				continue; // do not add to measurements (no need to upload this)
			} else if (measurement.getTimeseriesKey().equals(DefaultMetricSubscription.TOMCAT_CURRENT_THREAD_BUSY)) {
				IdleThreadsCalculation calculation = getOrCreate(threadIdle, measurement);
				calculation.threadsBusy = measurement;
				res.add(measurement); // upload this
			} else {
				res.add(measurement); // upload this
			}
		}

		// add idle threads
		if (threadIdle.size() > 0) {
			for (Map.Entry<List<Dimension>, IdleThreadsCalculation> entry : threadIdle.entrySet()) {
				List<Dimension> dimensions = entry.getKey();
				IdleThreadsCalculation calculation = entry.getValue();
				// Idle is emitted only when both values exist for the same dimensions. For
				// example, count 200 and busy 15 gives 185, while busy 210 against count 200 is
				// clamped to 0.
				if (calculation.threadCount != null && calculation.threadsBusy != null) {
					double threadCount = calculation.threadCount.getValue();
					double threadsBusy = calculation.threadsBusy.getValue();
					double threadsIdle = Math.max(0, threadCount - threadsBusy);
					// Idle measurements are appended after all the passed-through ones, in HashMap
					// iteration order.
					res.add(new SimplePluginMeasurement(DefaultMetricSubscription.TOMCAT_CURRENT_THREAD_IDLE, dimensions.toArray(new Dimension[dimensions.size()]), threadsIdle));
				}
			}
		}

		return res;
	}

	/**
	 * Holds the latest count and busy measurement seen for one dimension set; either may stay
	 * null.
	 */
	private static class IdleThreadsCalculation {
		private PluginMeasurement threadCount;
		private PluginMeasurement threadsBusy;
	}

	/**
	 * Returns the entry for this measurement's dimensions, creating and storing an empty one the
	 * first time. A later measurement of the same kind with equal dimensions overwrites the field
	 * set earlier.
	 */
	private static IdleThreadsCalculation getOrCreate(Map<List<Dimension>, IdleThreadsCalculation> threadIdle, PluginMeasurement measurement) {
		Dimension[] dimensions = measurement.getDimensions();
		List<Dimension> dimensionsList = Arrays.asList(dimensions);
		IdleThreadsCalculation calculation = threadIdle.get(dimensionsList);
		if (calculation == null) {
			calculation = new IdleThreadsCalculation();
			threadIdle.put(dimensionsList, calculation);
		}
		return calculation;
	}

}
