/*
 * Writes one debug line per measurement with its timeseries key, dimensions and value. It adds the
 * attribute name and the MBean query only for MBeanAttributeSubscriptionInstance measurements; for
 * any other measurement those columns print as "null". The value is formatted with no decimals, so
 * 12.7 prints as 13.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscriptionInstance;

import java.util.Arrays;
import java.util.List;

public final class MetricsProviderUtil {
	public static void logCapturedMetrics(final List<PluginMeasurement> measurements, final String prefix) {
		Logger.logDebug(prefix, Logger.Padding.INFO, "Measurements:");
		for (PluginMeasurement measurement : measurements) {
			String attibuteName = null;
			String query = null;
			if (measurement instanceof MBeanAttributeSubscriptionInstance) {
				final MBeanAttributeSubscriptionInstance subscriptionInstance = (MBeanAttributeSubscriptionInstance) measurement;
				attibuteName = subscriptionInstance.getAttributeName();
				query = subscriptionInstance.getMBeanSubscriptionInstance().getQuery().toString();
			}
			Logger.logDebugF(prefix, Logger.Padding.INFO, "  %-50s  %-25s  %10.0f  %-20s %s",
					measurement.getTimeseriesKey(), Arrays.toString(measurement.getDimensions()),
					measurement.getValue(), attibuteName, query);
		}
	}
}
