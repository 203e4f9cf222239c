/*
 * Captures JMX metrics through an MBeanTracker that subclasses install. It runs the raw results
 * through a subclass-defined postProcess step and appends them to the caller's list. The tracker
 * field is shared state: while it is null, capture and notifyMBeansChanged do nothing, so a
 * subclass must assign it before any metrics appear. After an OutOfMemoryError during capture,
 * later calls skip all work until at least 5% of the maximum heap is free again. Other failures
 * inside the measurement step are logged, except during agent shutdown, and are not rethrown to
 * the caller.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.PluginMeasurement;
import com.dynatrace.agent.measures.jmx.MBeanTracker;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;

public abstract class AbstractJmxMetricsProvider {

	protected final MBeanTracker.MBeanServerProvider platformMBeanServerProvider;
	protected final MBeanServerRegistry mBeanServerRegistry;
	protected MBeanTracker mBeanTracker; // null means no subscriptions and hence no capturing jmx metrics

	/**
	 * Set when capture hits an OutOfMemoryError. While it is true, each capture checks free memory
	 * first and clears the flag once enough is free.
	 */
	private boolean ranIntoOutOfMemoryError;

	public AbstractJmxMetricsProvider(MBeanTracker.MBeanServerProvider platformMBeanServerProvider,
			MBeanServerRegistry mBeanServerRegistry) {
		this.platformMBeanServerProvider = platformMBeanServerProvider;
		this.mBeanServerRegistry = mBeanServerRegistry;
	}

	/**
	 * Forwards a change notice to the tracker. It is ignored during agent shutdown or before any
	 * tracker is installed.
	 */
	public void notifyMBeansChanged() {
		if (Agent.isInShutdown()) {
			return;
		}
		if (mBeanTracker == null) {
			return;
		}
		mBeanTracker.notifyMBeansChanged();
	}

	public void capture(List<PluginMeasurement> measurements) {
		if (DebugFlags.debugMetricsVerboseJava) {
			Logger.logDebug("metrics   ", getClass().getSimpleName() + ".capture");
		}

		if (mBeanTracker == null) {
			// no subscriptions installed
			return;
		}

		if (ranIntoOutOfMemoryError) {
			Runtime runtime = Runtime.getRuntime();
			long freeMemory = runtime.freeMemory();
			long maxMemory = runtime.maxMemory();

			// Integer percentage of the maximum heap that the runtime reports as free, rounded
			// down. For example, 40,000,000 free of 1,000,000,000 max gives 4,000,000,000 /
			// 1,000,000,000 = 4, so capturing stays paused. 50,000,000 free gives 5 and resumes
			// it.
			long freePct = 100 * freeMemory / maxMemory;
			if (freePct < 5) {
				// still not enough memory
				return;
			} else {
				Logger.log(Logger.LogLevel.INFO, "metrics   ",
						"Restart capturing JMX metrics. " + freePct + "% of memory is free now.");
				ranIntoOutOfMemoryError = false;
			}
		}

		try {
			// Nothing is captured until the agent reports the platform MBean server ready. The
			// check sits inside the try, so its failures are handled like any other.
			if (Agent.isPlatformMBeanServerReady() == false) {
				if (DebugFlags.debugMetricsVerboseJava) {
					Logger.logDebug("metrics   ", Logger.Padding.ABORT,
							"Not yet capturing any metrics. PlatformMBeanServer is not ready.");
				}
				return;
			}

			ThreadMXBean threadMXBean = null;
			long cpuStart = 0; // init only to make compiler happy
			long start = 0; // init only to make compiler happy
			// The flag is read once so that the start and end timing agree even if the debug flag
			// flips mid-capture. threadMXBean is non-null only when this is true.
			boolean isDebug = DebugFlags.debugMetricsVerboseJava;
			if (isDebug) {
				threadMXBean = ManagementFactory.getThreadMXBean();
				cpuStart = threadMXBean.getCurrentThreadCpuTime();
				start = System.nanoTime();
			}

			// Raw tracker results pass through the subclass's postProcess before being appended.
			// Entries the caller's list already held are kept.
			List<PluginMeasurement> rawMeasurements = mBeanTracker.performMeasurements();
			List<PluginMeasurement> finalMeasurements = postProcess(rawMeasurements);
			measurements.addAll(finalMeasurements);

			if (isDebug) {
				// Converts nanoseconds to whole milliseconds, e.g. 2,500,000 ns elapsed gives 2
				// ms.
				long duration = (System.nanoTime() - start) / 1000000;
				long cpuTime = (threadMXBean.getCurrentThreadCpuTime() - cpuStart) / 1000000;
				try {
					// Logs the caller's whole list, including entries it held before this call. A
					// logging failure is reported at debug level and does not abort the capture.
					MetricsProviderUtil.logCapturedMetrics(measurements, "metrics   ");
				} catch (Throwable t) {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "metrics   ",
							"Internal error while logging JMX metrics", t);
				}
				Logger.logDebug("metrics   ", Logger.Padding.INFO, "Took " + duration + " ms and consumed " + cpuTime + " ms cpu time");
				Logger.logDebug("metrics   ", "");
			}
		} catch (OutOfMemoryError e) {
			Logger.log(Logger.LogLevel.INFO, "metrics   ", "Ran into OutOfMemoryError while capturing JMX metrics. "
					+ "Stop capturing JMX metrics until at least 5% of memory is free again");
			// Later captures check free memory before doing any work, and stay silent until the 5%
			// threshold is met.
			ranIntoOutOfMemoryError = true;
		} catch (Throwable t) {
			// do not report errors that happen during shutdown
			if (Agent.isInShutdown() == false) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ",
						"Internal error while capturing JMX metrics", t);
			}
		}
	}

	/**
	 * Subclass hook that turns tracker output into the measurements to report. It may drop, keep
	 * or add entries, and its result is appended to the caller's list.
	 */
	protected abstract List<PluginMeasurement> postProcess(List<PluginMeasurement> measurements);

}
