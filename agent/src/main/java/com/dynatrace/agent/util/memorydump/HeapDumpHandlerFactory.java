/*
 * Picks and builds a heap dump handler from the extension of the requested file name, or returns
 * null after appending the reason to the caller's StringBuilder. A ".phd" name leads to a
 * reflective lookup of the IBM dump method, unless the process command line disables dumps. A
 * ".hprof" name leads to a proxy for the HotSpot diagnostic MXBean, built only once the platform
 * MBean server is ready or a debug flag allows early access. The expected lookup failures become
 * appended messages rather than thrown exceptions.
 */
package com.dynatrace.agent.util.memorydump;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;

/**
 * Creates the correct HeapDumpHandler based on the the required fileName.
 *
 */
public class HeapDumpHandlerFactory {

	private static final String COM_SUN_MANAGEMENT_HOT_SPOT_DIAGNOSTIC_MX_BEAN = "com.sun.management.HotSpotDiagnosticMXBean";
	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	private static final String IBM_DUMP_CLASS = "com.ibm.jvm.Dump";
	private static final String IBM_DUMP_METHOD = "heapDumpToFile";

	private static final String IBM_DUMP_EXTENSION = ".phd";
	private static final String SUN_DUMP_EXTENSION = ".hprof";

	/**
	 * The handler type follows the file extension: ".phd" selects the IBM dump, ".hprof" the
	 * HotSpot MBean. On null return, failureMessageBuilder holds the reason.
	 */
	public static HeapDumpHandler getHeapDumpHandler(StringBuilder failureMessageBuilder, String targetFileName) {

		// Messages are appended, not set, so text already in the builder stays in front of the
		// reason.
		if (targetFileName == null) {
			failureMessageBuilder.append("Heapdump unavailable - specified file name is null");
			return null;
		}

		// Both checks are case-sensitive suffix matches, so "dump.PHD" or "dump.hprof.gz" matches
		// neither and falls through to the failure at the end.
		if (targetFileName.endsWith(IBM_DUMP_EXTENSION)) {
			return tryToCreateIbmDumpHandler(failureMessageBuilder);
		}
		if (targetFileName.endsWith(SUN_DUMP_EXTENSION)) {
			return tryToCreateSunHeapDumpHandler(failureMessageBuilder);
		}

		failureMessageBuilder.append("Heapdump unavailable - dumps of type defined by file name ").append(targetFileName);
		return null;

	}

	private static HeapDumpHandler tryToCreateSunHeapDumpHandler(StringBuilder failureMessageBuilder) {

		// we must not create a mbean instance too early, especially not
		// during JVM initial.
		if (!Agent.isPlatformMBeanServerReady() && !DebugFlags.debugEnableInstantJmxAccessJava) {
			failureMessageBuilder.append("Heapdump unavailable (JVM startup)");
			return null;
		}

		Object hotspotMBean;
		try {
			// Failures in the class lookup or the proxy creation land in the catch below.
			hotspotMBean = getHotspotMBean();

			if (hotspotMBean == null) {
				Logger.log(Logger.LogLevel.INFO, "agent     ",
						"HotSpotDiagnosticMXBean not found. Won't execute memory dump.");

				failureMessageBuilder.append("MBean not found");
				return null;
			}

		} catch (Exception e) {
			// getMessage() may return null, which StringBuilder appends as the text "null".
			failureMessageBuilder.append("Internal exception: ").append(e.getMessage());
			return null;
		}

		return new SunHeapDumpHandler(hotspotMBean);
	}

	private static Object getHotspotMBean() throws IOException, ClassNotFoundException {
		// Loading the interface by name makes a JVM without it fail with ClassNotFoundException
		// instead of failing at class load time.
		Class<?> clazz = Class.forName(COM_SUN_MANAGEMENT_HOT_SPOT_DIAGNOSTIC_MX_BEAN);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		// A proxy on the platform server; the handler calls dumpHeap on it by reflection, so no
		// compile-time dependency on com.sun.management exists.
		Object bean = ManagementFactory.newPlatformMXBeanProxy(
				server,
				HOTSPOT_BEAN_NAME,
				clazz);

		return bean;
	}

	private static HeapDumpHandler tryToCreateIbmDumpHandler(StringBuilder failureMessageBuilder) {
		// Skipped when the process command line contains "-Xdump:none".
		if (!isXdumpSet()) {
			failureMessageBuilder.append("Heapdump unavailable: -Xdump may be disabled (found -Xdump:none command line parameter)");
			return null;
		}

		IbmJ9HeapDumpHandler handler = null;
		try {
			// The method must be public and take one String; the handler invokes it with a null
			// receiver, so it must also be static.
			Method ibmDumpMethod = Class.forName(IBM_DUMP_CLASS).getMethod(IBM_DUMP_METHOD, String.class);
			handler = new IbmJ9HeapDumpHandler(ibmDumpMethod);
			return handler;
		} catch (ClassNotFoundException e) {
			failureMessageBuilder.append("Heapdump unavailable: Could not find class com.ibm.jvm.Dump");
		} catch (NoSuchMethodException e) {
			failureMessageBuilder.append("Heapdump unavailable: Could not find method \"com.ibm.jvm.Dump.heapDumpToFile\". Heapdumps on IBM SDK require version 7.1 or higher. ");
		} catch (Exception e) {
			// The stack trace goes to the log, while the caller only gets a generic message.
			Logger.logException(Logger.LogLevel.WARNING, "agent     ",
					"tryToCreateIbmDumpHandler", e);

			failureMessageBuilder.append("Heapdump unavailable: Unexpected Exception.");
		}

		return null;
	}

	private static boolean isXdumpSet() {
		String commandLine = Agent.getProcessCommandLine();
		return !commandLine.contains("-Xdump:none");
	}

}
