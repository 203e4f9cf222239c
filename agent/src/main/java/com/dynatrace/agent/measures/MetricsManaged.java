/*
 * Static entry points that the native agent calls to push plugin and extension configuration into
 * the JMX and PMI metric providers and to pull captured measurements and MINT lines back out.
 * Configuration calls catch every Throwable and log it as a warning, so a failure never propagates
 * to the native caller. The two pull methods return null while the agent is uninitialized, capture
 * is disabled, or the agent is shutting down. All state lives in the shared singletons of
 * MetricsProcessState.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.metrics.MetricsSensor;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.extensions.ExtensionMonitoringConfiguration;
import com.dynatrace.agent.measures.jmx.ObjectNameQuery;
import com.dynatrace.agent.measures.plugins.PluginParser;
import com.dynatrace.agent.measures.plugins.PmiPluginParser;
import com.dynatrace.agent.measures.plugins.RawPlugin;
import com.dynatrace.agent.measures.pmi.PmiMetricsProvider;
import com.dynatrace.agent.measures.pmi.PmiSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@GraalNativeInitializeAtBuildTime
public class MetricsManaged {
	static {
		// Runs once, at class initialization, so the warning about unsupported wildcard ObjectName
		// queries is logged a single time per JVM.
		if (!ObjectNameQuery.OBJECT_NAME_SUPPORTS_PATTERNS) {
			Logger.log(Logger.LogLevel.INFO, "metrics   ", "This JVM does not support ObjectName queries with wildcards."
					+ " Some JMX based metrics will not work");
		}
	}

	private MetricsManaged() {
	}

	@CalledByNativeAgent
	public static void updatePlugins(final String[] plugins) {
		try {
			final List<RawPlugin> rawPlugins = PluginParser.parsePlugins(plugins);

			MetricsProcessState.jmxMetricsProviderV1.updatePlugins(rawPlugins);

			final List<PmiSubscription> pmiPluginSubscriptions = PmiPluginParser.parse(rawPlugins);
			PmiMetricsProvider.setSubscription(pmiPluginSubscriptions);
		} catch (Throwable t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Exception during plugin update", t);
		}
	}

	/**
	 * this method will capture ALL registered providers, i.e. JMX, PMI
	 */
	@CalledByNativeAgent
	public static PluginMeasurement[] capture() {
		if (!Agent.isInitialized()) {
			return null;
		}

		if (!MetricsSensor.get().isCapture()) {
			return null;
		}

		if (Agent.isInShutdown()) {
			return null;
		}

		// The option is cast to int, so any fractional part is dropped before the modulo check.
		final int captureMetricsEveryNthTime = (int) AgentOptions.optionCaptureMetricsEveryNthTimeJava;
		if (captureMetricsEveryNthTime > 1) {
			sequence++;
			if (sequence % captureMetricsEveryNthTime != 0) {
				return null;
			}
		}

		final List<PluginMeasurement> measurements = new ArrayList<PluginMeasurement>();

		MetricsProcessState.jmxMetricsProviderV1.capture(measurements);

		PmiMetricsProvider.capture(measurements);

		return measurements.toArray(new PluginMeasurement[measurements.size()]);
	}

	@CalledByNativeAgent
	public static void installExtensionMonitoringConfiguration(final String extensionName,
			final String extensionVersion, final String extensionRevision, final String extensionJson,
			final long monitoringConfigurationRevision, final String monitoringConfigurationJson,
			final String monitoringConfigurationId) {
		try {
			MetricsProcessState.jmxMetricsProviderV2.installExtensionMonitoringConfiguration(
					new ExtensionMonitoringConfiguration(extensionName, extensionVersion, extensionRevision,
							extensionJson, monitoringConfigurationRevision, monitoringConfigurationJson,
							monitoringConfigurationId));
		} catch (Throwable t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ",
					"Exception while installing extension monitoring configurations", t);
		}
	}

	@CalledByNativeAgent
	public static void uninstallExtensionMonitoringConfiguration(final String extensionName, final String extensionVersion, final String extensionRevision,
			final long monitoringConfigurationRevision, final String monitoringConfigurationJson, final String monitoringConfigurationId) {
		try {
			MetricsProcessState.jmxMetricsProviderV2.uninstallExtensionMonitoringConfiguration(
					new ExtensionMonitoringConfiguration(extensionName, extensionVersion, extensionRevision, null,
							monitoringConfigurationRevision, monitoringConfigurationJson, monitoringConfigurationId));
		} catch (Throwable t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ",
					"Exception while uninstalling extension monitoring configurations", t);
		}
	}

	@CalledByNativeAgent
	public static void finalizeExtensionUpdate() {
		try {
			MetricsProcessState.jmxMetricsProviderV2.finalizeExtensionUpdate();
		} catch (Throwable t) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ",
					"Exception while finalizing extension monitoring configurations update", t);
		}
	}

	@CalledByNativeAgent
	public static String[] getMintLines() {
		if (!Agent.isInitialized()) {
			return null;
		}

		if (!MetricsSensor.get().isCapture()) {
			return null;
		}

		if (Agent.isInShutdown()) {
			return null;
		}

		final List<String> result = new ArrayList<String>();
		MetricsProcessState.jmxMetricsProviderV2.getMintLines(result);

		for (MetricsProcessState.MintLineContributor mintLineContributor : MetricsProcessState.mintLineContributors) {
			final List<String> pluginMintLines = mintLineContributor.getMintLines();
			result.addAll(pluginMintLines);
		}

		if (AgentOptions.optionSortMintMetricsJava) {
			Collections.sort(result);
		}

		if (DebugFlags.debugMintMetricsJava) {
			Logger.logDebugF("metrics   ",
					"MINT lines (%d lines, %d characters):", result.size(), getNumCharacters(result));
			for (String line : result) {
				Logger.logDebug("metrics   ", "    " + line);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Sums the String lengths of all lines; this is used only for the debug summary.
	 */
	private static int getNumCharacters(final List<String> result) {
		int res = 0;
		for (String line : result) {
			res += line.length();
		}
		return res;
	}

	// counts capture calls; only every nth call actually captures metrics
	private static int sequence;
}
