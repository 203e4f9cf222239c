/*
 * JMX provider driven by extension monitoring configurations that produces text lines through
 * MintLineBuilder. Install and uninstall only change the registry. finalizeExtensionUpdate must
 * follow to build a new tracker from the registry's subscriptions; until then capture uses the
 * previous tracker, or none. getMintLines captures and writes one line per measurement:
 * environment entity dimensions, optional enrichment metadata, then the measurement's own
 * dimensions and value. It then appends self-monitoring lines unless that option disables them.
 * postProcess returns the tracker output unchanged.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.MetricType;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.extensions.ExtensionBasedMBeanAttributeSubscription;
import com.dynatrace.agent.measures.extensions.ExtensionMonitoringConfiguration;
import com.dynatrace.agent.measures.extensions.JmxExtensionRegistry;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscription;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscriptionInstance;
import com.dynatrace.agent.measures.jmx.MBeanSubscription;
import com.dynatrace.agent.measures.jmx.MBeanTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JmxMetricsProviderV2 extends AbstractJmxMetricsProvider {

	private final JmxExtensionRegistry jmxExtensionRegistry = new JmxExtensionRegistry();
	/**
	 * Copy of the constructor map without the entity keys that the environment supplies, kept in
	 * the source map's iteration order.
	 */
	private final Map<String, String> enrichmentMetadata;

	public JmxMetricsProviderV2(MBeanTracker.MBeanServerProvider platformMBeanServerProvider,
			MBeanServerRegistry mBeanServerRegistry) {
		// Defaults to no enrichment metadata.
		this(platformMBeanServerProvider, mBeanServerRegistry, Collections.<String, String> emptyMap());
	}

	public JmxMetricsProviderV2(MBeanTracker.MBeanServerProvider platformMBeanServerProvider,
			MBeanServerRegistry mBeanServerRegistry, Map<String, String> enrichmentMetadata) {
		super(platformMBeanServerProvider, mBeanServerRegistry);
		this.enrichmentMetadata = filterEnrichmentMetadata(enrichmentMetadata);
	}

	private static Map<String, String> filterEnrichmentMetadata(Map<String, String> enrichmentMetadata) {
		// The map is copied first so that the caller's map is not modified. A null argument throws
		// NullPointerException in the LinkedHashMap constructor.
		Map<String, String> res = new LinkedHashMap<String, String>(enrichmentMetadata);

		// these entity dimensions are added from the environment, so they cannot be specified as enrichment metadata
		res.remove("dt.entity.process_group_instance");
		res.remove("dt.entity.process_group");
		res.remove("dt.entity.host");
		res.remove("dt.entity.container_group_instance");

		return res;
	}

	public void installExtensionMonitoringConfiguration(ExtensionMonitoringConfiguration monitoringConfiguration) {
		Logger.logInfo("metrics   ", "Installing monitoring config of JMX extension '" + monitoringConfiguration.getExtensionName() + "' (version " + monitoringConfiguration.getExtensionVersion() + ")");
		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug("metrics   ", "    Extension revision: " + monitoringConfiguration.getExtensionRevision());
			Logger.logDebug("metrics   ", "    Monitoring configuration ID: " + monitoringConfiguration.getMonitoringConfigurationId());
			Logger.logDebug("metrics   ", "    Monitoring configuration revision: " + monitoringConfiguration.getMonitoringConfigurationRevision());
			Logger.logDebug("metrics   ", "    Monitoring configuration JSON: " + monitoringConfiguration.getMonitoringConfigurationJson());
		}

		// update registry
		jmxExtensionRegistry.install(monitoringConfiguration);

		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug("metrics   ", "Installed new extension monitoring configuration");
		}
	}

	public void uninstallExtensionMonitoringConfiguration(ExtensionMonitoringConfiguration monitoringConfiguration) {
		Logger.logInfo("metrics   ", "Uninstalling monitoring config of JMX extension '" + monitoringConfiguration.getExtensionName() + "' (version " + monitoringConfiguration.getExtensionVersion() + ")");
		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug("metrics   ", "    Extension revision: " + monitoringConfiguration.getExtensionRevision());
			Logger.logDebug("metrics   ", "    Monitoring configuration ID: " + monitoringConfiguration.getMonitoringConfigurationId());
			Logger.logDebug("metrics   ", "    Monitoring configuration revision: " + monitoringConfiguration.getMonitoringConfigurationRevision());
		}

		// update registry
		jmxExtensionRegistry.uninstall(monitoringConfiguration);

		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug("metrics   ", "Uninstalled an extension monitoring configuration");
		}
	}

	public void finalizeExtensionUpdate() {
		List<MBeanSubscription> extensionSubscriptions = jmxExtensionRegistry.getSubscriptions();

		if (DebugFlags.debugMetricsJava) {
			Logger.logDebug("metrics   ", "Extension metric subscription:");
			for (MBeanSubscription subscription : extensionSubscriptions) {
				log(subscription);
			}
		}

		// Replaces the tracker in one assignment. From here on, capture reads only extension
		// subscriptions, and an empty list still gives a non-null tracker.
		mBeanTracker = new MBeanTracker(extensionSubscriptions, platformMBeanServerProvider, mBeanServerRegistry);
	}

	private static void log(MBeanSubscription subscription) {
		Logger.logDebug("metrics   ", "  Object name: " + subscription.getObjectNameQuery());
		for (MBeanAttributeSubscription attributeSubscription : subscription.getAttributeSubscriptions()) {
			Logger.logDebug("metrics   ", Logger.Padding.INFO, "Timeseries key: " + attributeSubscription.getTimeseriesKey() + ", attribute " + attributeSubscription.getAttributeName());
		}
	}

	public void getMintLines(List<String> result) {
		List<PluginMeasurement> measurements = new ArrayList<>();
		capture(measurements);

		// write lines
		boolean enableExtensionSelfMonitoringMetrics = !AgentOptions.optionDisableJmxExtensionSelfMonitoringMetricsJava;
		for (PluginMeasurement measurement : measurements) {
			result.add(toMintLine(measurement));

			// Each written line counts as data sent for its extension-backed subscription, if it
			// has one.
			if (enableExtensionSelfMonitoringMetrics) {
				notifyDataSent(measurement);
			}
		}

		if (enableExtensionSelfMonitoringMetrics) {
			// Self-monitoring lines come after all the metric lines.
			result.addAll(jmxExtensionRegistry.getSelfMonintoringMetrics());
		}
	}

	private static void notifyDataSent(PluginMeasurement measurement) {
		// Only measurements that are attribute subscription instances of an extension-based
		// subscription update a status tracker; all others are skipped.
		if (measurement instanceof MBeanAttributeSubscriptionInstance) {
			MBeanAttributeSubscriptionInstance asi = (MBeanAttributeSubscriptionInstance) measurement;
			MBeanAttributeSubscription subscription = asi.getSubscription();
			if (subscription instanceof ExtensionBasedMBeanAttributeSubscription) {
				ExtensionBasedMBeanAttributeSubscription ebas = (ExtensionBasedMBeanAttributeSubscription) subscription;
				ebas.getStatusTracker().notifyDataSent();
			}
		}
	}

	private String toMintLine(PluginMeasurement measurement) {
		MintLineBuilder builder = new MintLineBuilder(measurement.getTimeseriesKey());

		// add all supported dimensions that come from the environment
		builder.hostDimension();
		builder.cgiDimension();
		builder.pgDimension();
		builder.pgiDimension();

		// add enrichment metadata
		if (AgentOptions.optionEnableMetricMetadataEnrichmentJava) {
			for (Map.Entry<String, String> entry : enrichmentMetadata.entrySet()) {
				builder.stringDimension(entry.getKey(), entry.getValue());
			}
		}

		// add measurement dimensions
		Dimension[] dimensions = measurement.getDimensions();
		// A null dimension array is allowed and adds nothing.
		if (dimensions != null) {
			for (Dimension dimension : dimensions) {
				builder.stringDimension(dimension.getKey(), dimension.getValue());
			}
		}

		// add mint line value
		MetricType metricType = measurement.getMetricType();
		// COUNT_DELTA values are written as count deltas. Every other type, including a null
		// metric type, is written as a gauge.
		if (metricType == MetricType.COUNT_DELTA) {
			builder.countDelta(measurement.getValue());
		} else {
			builder.gauge(measurement.getValue());
		}

		return builder.build();
	}

	/**
	 * Adds no derived metrics. The tracker's list is returned as is and appended by capture.
	 */
	@Override
	protected List<PluginMeasurement> postProcess(List<PluginMeasurement> measurements) {
		return measurements;
	}

}
