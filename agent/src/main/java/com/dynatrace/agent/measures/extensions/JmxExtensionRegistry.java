/*
 * Keeps one parsed JmxExtension per monitoring configuration and exposes the combined MBean
 * subscriptions plus self-monitoring metric lines. install parses and stores or replaces an entry,
 * and uninstall removes it. Every access locks the map, and readers receive freshly built lists.
 */
package com.dynatrace.agent.measures.extensions;

import com.dynatrace.agent.measures.MintLineBuilder;
import com.dynatrace.agent.measures.jmx.MBeanSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JmxExtensionRegistry {

	/**
	 * A TreeMap, so the configuration must be comparable; equal keys are decided by compareTo and
	 * iteration follows sorted order.
	 */
	private final Map<ExtensionMonitoringConfiguration, JmxExtension> extensionMap = new TreeMap<ExtensionMonitoringConfiguration, JmxExtension>();

	/**
	 * Parsing runs outside the lock, and installing a configuration equal to an existing key
	 * replaces that extension.
	 */
	public void install(ExtensionMonitoringConfiguration monitoringConfiguration) {
		JmxExtension extension = JmxExtensionParser.parse(monitoringConfiguration);
		if (extension != null) {
			synchronized (extensionMap) {
				extensionMap.put(monitoringConfiguration, extension);
			}
		}
	}

	public void uninstall(ExtensionMonitoringConfiguration monitoringConfiguration) {
		synchronized (extensionMap) {
			extensionMap.remove(monitoringConfiguration);
		}
	}

	public List<MBeanSubscription> getSubscriptions() {
		synchronized (extensionMap) {
			// The copy is built under the lock, so callers can iterate the result without holding
			// it.
			return createSubscriptions(extensionMap.values());
		}
	}

	private static List<MBeanSubscription> createSubscriptions(Collection<JmxExtension> extensions) {
		List<MBeanSubscription> res = new ArrayList<MBeanSubscription>();
		for (JmxExtension extension : extensions) {
			List<MBeanSubscription> subscriptions = extension.getSubscriptions();
			if (subscriptions != null) {
				res.addAll(subscriptions);
			}
		}
		return res;
	}

	/**
	 * Emits two lines per extension and then resets its status. Each call therefore reports the
	 * status accumulated since the previous call.
	 */
	public List<String> getSelfMonintoringMetrics() {
		List<String> res = new ArrayList<String>();

		synchronized (extensionMap) {
			for (JmxExtension extension : extensionMap.values()) {
				res.add(createExtensionStatusMetric(extension));
				res.add(createExtensionConfigStatusMetric(extension));
				extension.resetStatus();
			}
		}

		return res;
	}

	/**
	 * Unlike the config-status line, this one also carries the data-source and host dimensions;
	 * both report a constant gauge of 1.
	 */
	private static String createExtensionStatusMetric(JmxExtension extension) {
		MintLineBuilder builder = new MintLineBuilder("dsfm:extension.status");
		builder.stringDimension("dt.extension.name", extension.getMonitoringConfiguration().getExtensionName());
		builder.stringDimension("dt.extension.config.id", extension.getMonitoringConfiguration().getMonitoringConfigurationId());
		builder.stringDimension("dt.extension.ds", "jmx");
		builder.hostDimension();
		builder.stringDimension("dt.extension.status", extension.getStatus().name());
		builder.gauge(1L);
		return builder.build();
	}

	private static String createExtensionConfigStatusMetric(JmxExtension extension) {
		MintLineBuilder builder = new MintLineBuilder("dsfm:extension.config.status");
		builder.stringDimension("dt.extension.name", extension.getMonitoringConfiguration().getExtensionName());
		builder.stringDimension("dt.extension.config.id", extension.getMonitoringConfiguration().getMonitoringConfigurationId());
		builder.stringDimension("dt.extension.status", extension.getStatus().name());
		builder.gauge(1L);
		return builder.build();
	}

}
