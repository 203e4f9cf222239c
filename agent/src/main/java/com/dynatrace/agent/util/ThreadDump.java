/*
 * Builds a plain-text thread dump of the running JVM, returned as one string. All threads are read
 * from ThreadMXBean with up to 256 frames each, sorted by name, and split into application, VM and
 * agent groups. Each group is printed with per-thread CPU time, and only application threads get
 * stack traces. Internal JVM threads are fetched reflectively and added to the VM total. A CPU
 * summary then sets each group's total against process CPU time, followed by the start time and
 * uptime in UTC.
 */
package com.dynatrace.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class implements thread dumps, which 
 * enable developers to get a picture of what all
 * threads are doing.
 */
public final class ThreadDump {
	
	/**
	 * Lower limit of free {@link Runtime#freeMemory()} to let
	 * thread dump use of internal HotSpot functions.
	 */
	private static final int MIN_MEMORY_BEFORE_CALLING_INTERNAL_HOTSPOT_API = 1024 * 512;
	
	private ThreadDump() {
		// private name space
	}

	/**
	 * Generates a thread dump of the current JVM.
	 *
	 * @return The final string
	 */
	public static String dump() {
		final StringWriter sw = new StringWriter();
		final PrintWriter out = new PrintWriter(sw);

		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

		final long[] allThreadIds = threadMXBean.getAllThreadIds();
		// Frames per thread are capped at 256; entries come back null for threads that ended
		// between getAllThreadIds and this call.
		final ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(allThreadIds, 256);
		Arrays.sort(threadInfos, new Comparator<ThreadInfo>() {
			@Override
			public int compare(ThreadInfo o1, ThreadInfo o2) {
				// threads that ended meanwhile have no info and are sorted last
				if (o1 == null || o2 == null) {
					// One null sorts after the other: (null, info) returns 1 and (info, null)
					// returns -1, so every null entry ends up at the array's tail.
					return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
				}
				return o1.getThreadName().compareTo(o2.getThreadName());
			}
		});
		
		final List<ThreadInfo> applicationThreads = new ArrayList<>();
		final List<ThreadInfo> vmThreads = new ArrayList<>();
		final List<ThreadInfo> agentThreads = new ArrayList<>();
		
		for (final ThreadInfo threadInfo : threadInfos) {
			if (threadInfo == null) {
				continue;
			}
			final String threadName = threadInfo.getThreadName();
			// The name-prefix test runs first; other names go to VM only if isVmThread matches,
			// and everything left counts as application.
			if (threadName.startsWith("oneagent")) {
				agentThreads.add(threadInfo);
			} else if (isVmThread(threadName)) {
				vmThreads.add(threadInfo);
			} else {
				applicationThreads.add(threadInfo);
			}
		}

		out.println("Application threads:");
		// Each print call returns the summed CPU nanoseconds of the threads it actually printed.
		long totalAppThreadsCpuTime = print(out, threadMXBean, applicationThreads, true);

		out.println("VM threads:");
		long totalVmThreadsCpuTime = print(out, threadMXBean, vmThreads, false);

		// These threads are invisible to ThreadMXBean; folding them into the VM total means they
		// are subtracted before the Other/dead figure is computed.
		totalVmThreadsCpuTime += appendInternalJvmThreads(out);
		
		out.println();

		out.println("Agent threads:");

		long totalAgentThreadsCpuTime;
		totalAgentThreadsCpuTime = print(out, threadMXBean, agentThreads, false);

		out.println();
		
		out.println("CPU time summary:");
		
		long processCpuTime = 0;
		// If the reflective lookup or the cast throws, processCpuTime stays 0, which hides the
		// total line, all percentages and the Other/dead line.
		try {
			OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
			// The getter name depends on the bean's runtime class; a result of -1 suppresses the
			// total line below.
			if (operatingSystemMXBean.getClass().getName().equals("com.ibm.lang.management.ExtendedOperatingSystem")) {
				processCpuTime = (Long) Reflection.getPropertyValue(operatingSystemMXBean, "getProcessCpuTimeByNS", -1);
			} else {
				processCpuTime = (Long) Reflection.getPropertyValue(operatingSystemMXBean, "getProcessCpuTime", -1);
			}
			if (processCpuTime != -1) {
				out.println("  Total process: "+(processCpuTime / 1000000000)+" s");
				out.println("  ---");
			}
		} catch (Throwable e) {}

		// Integer division turns nanoseconds into whole seconds, truncating: 2,700,000,000 ns
		// prints "2 s".
		out.print("  Active app threads: "+(totalAppThreadsCpuTime / 1000000000)+" s");
		append(out, totalAppThreadsCpuTime, processCpuTime);
		
		out.print("  VM threads: "+(totalVmThreadsCpuTime / 1000000000)+" s");
		append(out, totalVmThreadsCpuTime, processCpuTime);
		
		out.print("  Agent threads: "+(totalAgentThreadsCpuTime / 1000000000)+" s");
		append(out, totalAgentThreadsCpuTime, processCpuTime);
		
		// minor sanity check to make sure "other threads" cpu time shown is not negative
		long otherThreadsCpuTime = 0L;
		if (processCpuTime > 0) {
			// The remainder covers CPU not attributed to any listed thread. Example: process 10 s,
			// app 6 s, agent 1 s, VM 2 s gives 1 s (10%); zero or negative remainders print
			// nothing.
			otherThreadsCpuTime = processCpuTime - totalAppThreadsCpuTime - totalAgentThreadsCpuTime - totalVmThreadsCpuTime;
			
			if (otherThreadsCpuTime > 0) {
				out.print("  Other/dead threads: "+(otherThreadsCpuTime / 1000000000)+" s");
				append(out, otherThreadsCpuTime, processCpuTime);
			}
		}

		final long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
		final long now = System.currentTimeMillis();
		long uptime = now - startTime;
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Pinning UTC keeps the printed start time independent of the JVM's default time zone.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String formattedStartTime = df.format(new Date(startTime));
		
		out.println();
		out.println("JVM is running since " + formattedStartTime + " UTC ("+(uptime/1000)+" seconds uptime)");
		
		return sw.toString();
	}

	/**
	 * Matches five exact names and two name prefixes; any other name returns false.
	 */
	private static boolean isVmThread(String name) {
		if ("GC Slave".equals(name)) {
			return true;
		}
		if ("Gc Slave Thread".equals(name)) {
			return true;
		}
		
		if ("JIT Compilation Thread".equals(name)) {
			return true;
		}
		
		if ("Concurrent Mark Helper".equals(name)) {
			return true;
		}

		if ("JIT-SamplerThread".equals(name)) {
			return true;
		}
		
		if (name.startsWith("JIT Compilation Thread-")) {
			return true;
		}
		
		if (name.startsWith("JIT Diagnostic Compilation Thread-")) {
			return true;
		}
		
		return false;
	}
	
	private static long print(PrintWriter out, ThreadMXBean threadMXBean, List<ThreadInfo> threads, boolean includeStackTrace) {
		long totalThreadsCpuTime = 0;
		
		// All CPU times are read in a first pass, before any output for this group is written.
		long[] cpuTimes = new long[threads.size()];
		for (int t = 0; t < threads.size(); t++) {
			final ThreadInfo info = threads.get(t);
			if (info != null) {
				cpuTimes[t] = threadMXBean.getThreadCpuTime(info.getThreadId());
			}
		}

		int numPrintedThreads = 0;
		for (int t = 0; t < threads.size(); t++) {
			final ThreadInfo info = threads.get(t);
			if (info != null) {
				long cpuTime = cpuTimes[t];
				totalThreadsCpuTime += cpuTime;
				printThread(out, info, cpuTime, includeStackTrace, "  ");
				numPrintedThreads++;
				// Output stops after 1000 printed threads and reports the remaining entries: with
				// 1200 entries, breaking at t=999 reports 200 skipped. The returned total then
				// covers only the printed threads.
				if (numPrintedThreads == 1000) {
					out.println("   ... Skipped "+(threads.size() - t - 1)+" threads");
					out.println();
					break;
				}
			}
		}
		
		return totalThreadsCpuTime;
	}

	/**
	 * Appends cputime information as percent to last line.
	 */
	private static void append(PrintWriter out, long cpuTime, long totalCpuTime) {
		if (totalCpuTime > 0) {
			// The percentage is rounded: 3e9 of 8e9 ns is 37.5, printed as 38%. The line break is
			// written even when no percentage is shown.
			out.append(" ("+Math.round((double)(cpuTime * 100) / (double) totalCpuTime)+"%)");
		}
		out.println();
	}
	
	/**
	 * Appends the CPU times of internal JVM threads, which are not reported via ThreadMXBean,
	 * by requesting them from the internal HotSpot API.
	 */
	private static long appendInternalJvmThreads(PrintWriter out) {
		try {
			/*
			 * Obtaining thread information requires allocating Java objects, so this is skipped
			 * when little free memory is left.
			 */
			long freeMemory = Runtime.getRuntime().freeMemory();
			// The threshold is 512 KiB; below it the internal call is skipped and nothing is added
			// to the VM total.
			if (freeMemory <= MIN_MEMORY_BEFORE_CALLING_INTERNAL_HOTSPOT_API) {
				return 0;
			}
			
			Object hotspotThreadMBean;
			Class<?> clazz;
			// The first class name is tried, and its absence falls back to the second.
			try {
				/* First we try the new entry point ... */
				clazz = Class.forName("sun.management.ManagementFactoryHelper");
			} catch (ClassNotFoundException e) {
				/* ... and if that fails we try the old one. */
				clazz = Class.forName("sun.management.ManagementFactory");
			}

			Method getHotspotThreadMBean = ReflectionFacade.getMethod(clazz, "getHotspotThreadMBean", Reflection.NO_PARAMS);
			// A null receiver is passed because the method is invoked statically.
			hotspotThreadMBean = getHotspotThreadMBean.invoke(null, Reflection.NO_ARGUMENTS);
		
			Method getInternalThreadCpuTimes = ReflectionFacade.getMethod(hotspotThreadMBean.getClass(), "getInternalThreadCpuTimes", Reflection.NO_PARAMS);

			Object attribute = getInternalThreadCpuTimes.invoke(hotspotThreadMBean, Reflection.NO_ARGUMENTS);
			
			// The result is used only if it is a Map of thread name to CPU nanoseconds; names are
			// sorted so output order is stable.
			if (attribute instanceof Map<?, ?>) {
				long totalVmThreadsCpuTime = 0;
				
				@SuppressWarnings("unchecked")
				Map<String, Long> attributeMap = (Map<String, Long>) attribute;

				List<String> threadNames = new ArrayList<String>(attributeMap.keySet());
				
				Collections.sort(threadNames);
				
				for (String threadName : threadNames) {
					Long threadCpuTime = attributeMap.get(threadName);
					
					out.print("  \""+threadName+"\" (in native)");
					// As in printThread, CPU time is shown only when it exceeds one second.
					if (threadCpuTime > 1000000000) {
						out.print(" (consumed "+(threadCpuTime / 1000000000)+" s CPU time since thread start)");
					}
					out.println();
					
					totalVmThreadsCpuTime += threadCpuTime;
				}
				
				return totalVmThreadsCpuTime;
			}
		} catch (Throwable t) {
			// purpose is to circumvent calling hotspot internals on non-hotspot JVM (expecting a ClassNotFoundException etc)
		}
		
		// Any thrown failure or non-Map result contributes 0 to the VM total.
		return 0L;
	}

	private static void printThread(PrintWriter out, ThreadInfo info, long cpuTime, boolean includeStackTrace, String indent) {
		// The line holds indent, quoted name, Id and state, followed by optional suspended, native
		// and CPU flags.
		out.print(indent + "\"" + info.getThreadName() + "\"" + " Id="+info.getThreadId() + " " + info.getThreadState());
		if (info.isSuspended()) {
			out.print(" (suspended)");
		}
		if (info.isInNative()) {
			out.print(" (in native)");
		}
		if (cpuTime > 1000000000) {
			out.print(" (consumed "+(cpuTime / 1000000000)+" s CPU time since thread start)");
		}
		out.println();
		
		// Each frame is printed on a tab-indented "at" line, and a blank line separates this
		// thread from the next.
		if (includeStackTrace) {
			StackTraceElement[] stackTrace = info.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++) {
				StackTraceElement ste = stackTrace[i];
				out.println("\tat " + ste.toString());
			}
			out.println();
		}
	}
}
