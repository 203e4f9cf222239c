/*
 * Holds the process-wide metric singletons. The registry is created first, so both JMX providers
 * share that same registry of MBean server proxies. The version 2 provider also receives the
 * agent's enrichment metadata. A list of MINT line contributors lets other components add lines to
 * each getMintLines call.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtRunTime;
import com.dynatrace.agent.measures.jmx.MBeanTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@GraalNativeInitializeAtRunTime
public class MetricsProcessState {
	private MetricsProcessState() {
	}

	public static final MBeanServerRegistry mBeanServerRegistry = new MBeanServerRegistry();

	/**
	 * Both providers get separate platform-server provider instances but the same registry, so
	 * servers registered once are visible to both.
	 */
	public static final JmxMetricsProviderV1 jmxMetricsProviderV1 = new JmxMetricsProviderV1(
			new MBeanTracker.PlatformMBeanServerProvider(), mBeanServerRegistry);

	public static final JmxMetricsProviderV2 jmxMetricsProviderV2 = new JmxMetricsProviderV2(
			new MBeanTracker.PlatformMBeanServerProvider(), mBeanServerRegistry,
			Agent.getEnrichmentMetadata());

	public interface MintLineContributor {
		List<String> getMintLines();
	}

	/**
	 * Copy-on-write, so getMintLines can iterate over a stable snapshot while contributors are
	 * being registered from other threads.
	 */
	public static final List<MintLineContributor> mintLineContributors = new CopyOnWriteArrayList<MintLineContributor>();

	public static void registerMintLineContributor(final MintLineContributor contributor) {
		if (DebugFlags.debugMintMetricsJava) {
			Logger.logDebug("metrics   ", "Registering MINT line contributor " + contributor.getClass().getName());
		}
		mintLineContributors.add(contributor);
	}
}
