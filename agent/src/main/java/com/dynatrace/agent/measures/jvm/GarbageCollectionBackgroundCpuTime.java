/*
 * Reports the summed CPU time, in microseconds, of concurrent garbage-collector background
 * threads, using the per-thread map from InternalThreadCpuTimes. The first call to get() logs the
 * collector names and then checks three things: internal thread times are readable, a CMS or G1
 * collector is active, and at least one matching thread name appears. If any check fails, or
 * anything throws, a static flag turns measurement off and that call and all later calls return
 * -1. After a successful first call, each call sums the nanosecond times of matching threads and
 * divides by 1000.
 */
package com.dynatrace.agent.measures.jvm;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.agentcore.JavaVersion;
import com.dynatrace.agent.introspection.agentcore.JavaVersion.VirtualMachine;

import java.util.List;
import java.util.Map;

public final class GarbageCollectionBackgroundCpuTime {

	// utility class, not instantiable
	private GarbageCollectionBackgroundCpuTime() {
	}

	/**
	 * Nothing here ever sets this back to true, so once measurement is off it stays off for the
	 * life of the JVM.
	 */
	private static boolean canMeasureGarbageCollectionBackgroundCpuTime = true;

	/**
	 * Set only after every init check passes; a failed init clears the flag above instead, so init
	 * is never retried.
	 */
	private static boolean hasInit = false;
	/**
	 * Starts at 0 and is returned unchanged when a read yields null, for example when free heap is
	 * low.
	 */
	private static long prevGarbageCollectionBackgroundCpuTime;

	public static long get() { // in usec

		if (!canMeasureGarbageCollectionBackgroundCpuTime)
			return -1;

		try {

			if (!hasInit) {
				logGarbageCollectors(); // done before the CpuTimes init

				if (!InternalThreadCpuTimes.canGet()) {
					canMeasureGarbageCollectionBackgroundCpuTime = false;
					return -1;
				}

				boolean hasFoundAnyConcurrentGcThreads = false;

				// Thread names are scanned only when a CMS or G1 collector bean exists; otherwise
				// the flag below stays false and measurement is turned off.
				if (IsGcWithConcurrentThreads()) {
					Map<String, Long> attributeMap = InternalThreadCpuTimes.get();

					// check if InternalThreadsTimes produces data at all
					if (attributeMap != null) {
						for (Map.Entry<String, Long> entry : attributeMap.entrySet()) {
							String threadName = entry.getKey();

							if (isGarbageCollectionBackgroundThread(threadName)) {
								hasFoundAnyConcurrentGcThreads = true;
								break;
							}
						}
					}
				}

				if (!hasFoundAnyConcurrentGcThreads) {
					if (DebugFlags.debugAgentCoreJava)
						Logger.log(Logger.LogLevel.DEBUG, "agent     ", "No Concurrent GC threads detected.");

					canMeasureGarbageCollectionBackgroundCpuTime = false;
					return -1;
				}

				Logger.log(Logger.LogLevel.INFO, "agent     ", "Start monitoring CPU usage of concurrent GC threads");

				hasInit = true;
			}

			// During the first call the map is fetched twice, once for the check above and once
			// here for the value.
			Map<String, Long> attributeMap = InternalThreadCpuTimes.get();
			if (attributeMap != null) {
				long totalCpuTime = 0;
				for (Map.Entry<String, Long> entry : attributeMap.entrySet()) {
					String threadName = entry.getKey();

					if (isGarbageCollectionBackgroundThread(threadName)) {
						Long threadCpuTime = entry.getValue();
						// Example: 3_000_000 ns plus 2_500_000 ns gives 5_500_000, which becomes
						// 5500 after the division below; integer division truncates, so 1999 ns
						// gives 1.
						totalCpuTime += threadCpuTime;
					}
				}

				/*
				 * divide by 1000 since the unit of the JVM API getInternalThreadCpuTimes is
				 * nanoseconds
				 */
				prevGarbageCollectionBackgroundCpuTime = totalCpuTime / 1000; // in usec
			}

			// return last value if InternalThreadsTimes does not give us any new
			return prevGarbageCollectionBackgroundCpuTime;

		} catch (Throwable t) {
			// On HotSpot a failure is logged as a warning with its stack trace; on other VMs it is
			// logged only when the debug flag is set.
			if (JavaVersion.current().getVM() == VirtualMachine.HOTSPOT)
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ",
						"Could not get CPU time of GC background threads", t);
			else if (DebugFlags.debugAgentCoreJava)
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "agent     ",
						"Could not get CPU time of GC background threads", t); // e.g. J9
			// Any Throwable, thrown during init or a later read, turns measurement off
			// permanently.
			canMeasureGarbageCollectionBackgroundCpuTime = false;
			return -1;
		}
	}

	/**
	 * Writes the collector names as one comma-separated list, for example "G1 Young Generation, G1
	 * Old Generation".
	 */
	private static void logGarbageCollectors() {
		List<java.lang.management.GarbageCollectorMXBean> gcMxBeans = java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();

		StringBuilder sb = new StringBuilder();
		for (java.lang.management.GarbageCollectorMXBean gcMxBean : gcMxBeans) {
			String name = gcMxBean.getName();
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(name);
		}

		Logger.log(Logger.LogLevel.INFO, "agent     ", "Detected the following GCs: " + sb);
	}

	private static boolean IsGcWithConcurrentThreads() {

		List<java.lang.management.GarbageCollectorMXBean> gcMxBeans = java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();

		for (java.lang.management.GarbageCollectorMXBean gcMxBean : gcMxBeans) {
			String name = gcMxBean.getName();

			// HotSpot
			if ("ConcurrentMarkSweep".equals(name))
				return true;
			// Returns on the first bean that matches; an empty bean list, or one with no match,
			// yields false.
			if (name.contains("G1"))
				return true;
		}

		return false;
	}

	private static boolean isGarbageCollectionBackgroundThread(String threadName) {

		// --- HotSpot ---

		/*
		 * CMS Thread
		 */
		if ("Concurrent Mark-Sweep GC Thread".equals(threadName))
			return true;

		// CMS worker threads are recognised by suffix and G1 threads by prefix, so numbered
		// threads such as "G1 Conc#0" and "G1 Conc#1" all count.
		if (threadName.endsWith("(Parallel CMS Threads)"))
			return true;

		/*
		 * G1 Threads
		 */
		if (threadName.startsWith("G1 Conc#"))
			return true;
		if (threadName.startsWith("G1 Refine#"))
			return true;
		if (threadName.startsWith("G1 Marker#"))
			return true;
		if (threadName.equals("G1 Young RemSet Sampling"))
			return true;

		return false;
	}

}
