/*
 * Reads the CPU times of JVM-internal threads by calling getInternalThreadCpuTimes through
 * reflection on the HotSpot thread MBean. Class initialization runs canGetInternalThreadCpuTimes
 * once: it rejects JVM versions and vendors listed as unsafe, resolves the MBean and the method,
 * makes one trial call and stores the outcome in a final flag. canGet and get hold the agent's
 * shutdown lock and give up once shutdown has begun. get then hands off to getInternal, which
 * skips the call when free heap is low and, on any Throwable, sets an error flag that makes canGet
 * return false from then on. Callers receive either the raw map or null.
 */
package com.dynatrace.agent.measures.jvm;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.agentcore.JavaVersion;
import com.dynatrace.agent.introspection.agentcore.JavaVersion.VirtualMachine;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains logic of getting internal thread CPU times (of e.g. GC background threads) from JVMs.
 * 
 * The JVM API getInternalThreadCpuTimes is looked up and invoked via reflection on the hotspot thread MBean.
 */


@GraalNativeInitializeAtBuildTime
public class InternalThreadCpuTimes {
	
	/**
	 * 512 * 1024 = 524288 bytes, compared against Runtime.freeMemory() before each read.
	 */
	private static final int MIN_MEMORY_BEFORE_CALLING_INTERNAL_HOTSPOT_API = 512 * 1024; // 512 KB in Bytes 
	
	/**
	 * Static initializers run in textual order, so this call stores values into the two fields
	 * below before their declarations are reached. Those fields have no initializer, so the stored
	 * values survive; adding "= null" to them would wipe the values out after this call.
	 */
	private static final boolean canGetInternalThreadCpuTimes = canGetInternalThreadCpuTimes();
	
	/**
	 * Set only in getInternal and never cleared.
	 */
	private static boolean hasRunIntoError = false;
		
	private static Object hotspotThreadMBean;
	private static Method getInternalThreadCpuTimes;
	
	@SuppressWarnings("rawtypes")
	private static boolean canGetInternalThreadCpuTimes() {
		try {

			// Null during class initialization, so the full probe runs; this shortcut applies only
			// if the method is called again after a successful probe.
			if (hotspotThreadMBean != null)
				return true;

			if (isUnsafeToCallGetInternalThreadCpuTimes()) {
				Logger.log(Logger.LogLevel.INFO, "agent     ", "JVM does not have a safe implementation of API getInternalThreadCpuTimes");

				return false;
			}

			Class<?> clazz = null;
			try {
				// If neither class exists, the ClassNotFoundException from the fallback reaches
				// the outer catch and the result is false.
				clazz = Class.forName("sun.management.ManagementFactoryHelper");
			} catch (ClassNotFoundException e) {
				clazz = Class.forName("sun.management.ManagementFactory");
			}

			// hotspotThreadMBean = clazz.getHotspotThreadMBean()
			Method getHotspotThreadMBean = ReflectionFacade.getMethod(clazz, "getHotspotThreadMBean", Reflection.NO_PARAMS);
			// A null receiver is passed because getHotspotThreadMBean is invoked as a static
			// method.
			hotspotThreadMBean = getHotspotThreadMBean.invoke(null, Reflection.NO_ARGUMENTS);

			// HotspotThreadMBean.getInternalThreadCpuTimes()
			getInternalThreadCpuTimes = ReflectionFacade.getMethod(hotspotThreadMBean.getClass(), "getInternalThreadCpuTimes", Reflection.NO_PARAMS);

			// call getInternalThreadCpuTimes() once at startup

			Object attribute = getInternalThreadCpuTimes.invoke(hotspotThreadMBean, Reflection.NO_ARGUMENTS);
			// A null result also fails this check, so the API counts as unavailable.
			if (!(attribute instanceof Map)) {
				Logger.log(Logger.LogLevel.INFO, "agent     ", "getInternalThreadCpuTimes did not return a Map");
				return false;
			}

			Logger.log(Logger.LogLevel.INFO, "agent     ", "JVM provides API getInternalThreadCpuTimes");
			return true;

		} catch (Throwable t) {
			Logger.log(Logger.LogLevel.INFO, "agent     ", "JVM does not provide API getInternalThreadCpuTimes");

			// The stack trace is logged only on HotSpot and only when the agent is not shutting
			// down.
			if (JavaVersion.current().getVM() == VirtualMachine.HOTSPOT && !Agent.isInShutdown())
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "Reason: ", t);

			return false;
		}
	}
	
	public static boolean canGet() {
		/*
		 * Guarding that no call is done as soon as the JVM has reached its shutdown.
		 */
		Agent.getShutdownLock().lock();
		
		try {
			if (Agent.isInShutdown())
				return false;
			
			// Both the probe result from class initialization and the later error flag must allow
			// the call.
			return canGetInternalThreadCpuTimes && !hasRunIntoError;
		} finally {
			Agent.getShutdownLock().unlock();
		}
	}
	
	public static Map<String, Long> get() { // returns null if we cannot determine the CPU times
		
		/*
		 * See comment in InternalThreadCpuTimes.canGet().
		 */
		Agent.getShutdownLock().lock();
		
		try {
			if (Agent.isInShutdown())
				return null;

			return getInternal();
			
		} finally {
			Agent.getShutdownLock().unlock();
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, Long> getInternal() {
		
		// Also rechecks the shutdown state and the error flag that a previous failed read may have
		// set.
		if (!canGet())
			return null;
		
		try {
			long freeMemory = Runtime.getRuntime().freeMemory();
			// Returns null without setting the error flag, so a later call tries again once more
			// heap is free.
			if (freeMemory < MIN_MEMORY_BEFORE_CALLING_INTERNAL_HOTSPOT_API) {
				return null;
			}

			// --- Do the final JVM API call to measure CPU times ---
			
			if (DebugFlags.debugProvokeGetInternalThreadCpuTimesCrashJava) {
				/*
				 * debugging only: invoke the API repeatedly to provoke a crash
				 */
				for (int i = 0; i < DebugFlags.debugGetInternalThreadCpuTimesIterationsJava; ++i)
					getInternalThreadCpuTimes.invoke(hotspotThreadMBean, Reflection.NO_ARGUMENTS);
			}

			Object attribute = getInternalThreadCpuTimes.invoke(hotspotThreadMBean, Reflection.NO_ARGUMENTS);
			if (attribute instanceof Map)
				return (Map) attribute;

			Logger.log(Logger.LogLevel.INFO, "agent     ", "getInternalThreadCpuTimes did not return a Map");

			return null;

		} catch (Throwable t) {
			if (JavaVersion.current().getVM() == VirtualMachine.HOTSPOT)
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ",
						"Could not get CPU time of GC background threads", t);
			else if (DebugFlags.debugAgentCoreJava)
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "agent     ",
						"Could not get CPU time of GC background threads", t); // e.g. J9
			
			// From now on canGet is false, so GarbageCollectionBackgroundCpuTime keeps returning
			// its last stored value.
			hasRunIntoError = true;
			return null;
		}
	}
	
	/*
	 * Returns whether it is unsafe to execute the internal getInternalThreadCpuTimes() on this JVM.
	 */
	private static boolean isUnsafeToCallGetInternalThreadCpuTimes() {
		JavaVersion javaVersion = JavaVersion.current();
		
		// On Java 11 any VM other than J9 counts as unsafe unless the agent option allows the
		// call.
		if (javaVersion.getVM() != VirtualMachine.J9 && javaVersion.getMajorVersion() == 11 && !AgentOptions.optionCallGetInternalThreadCpuTimeOn11Java) {
			return true;
		}
		
		String vendor = System.getProperty("java.vendor");
		String vmname = System.getProperty("java.vm.name");
		String version = System.getProperty("java.version");

		// Example: "1.7.0_40" gives 1, 7, 0 and update 40. Strings without an "_" or "-" suffix,
		// such as "11.0.2", do not match and are treated as safe.
		Pattern pattern = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[_-]([\\S]+)");
		Matcher matcher = pattern.matcher(version);
		
		if (!matcher.matches())
			return false;
			
		int major = Integer.parseInt(matcher.group(1));
		int minor = Integer.parseInt(matcher.group(2));
		int revision = Integer.parseInt(matcher.group(3));
		// A non-numeric update part yields 0.
		int update = parseSafe(matcher.group(4), 0);
			
		if (("Oracle Corporation".equals(vendor) || "Sun Microsystems Inc.".equals(vendor)) && version != null) {
			
			// JRockit counts as unsafe at any version.
			if ("Oracle JRockit(R)".equals(vmname))	{
				return true;
			}
			
			if (major == 1 && minor == 5) // JavaSE 1.5
				return true;

			if (major == 1 && minor == 6 && revision == 0 && update < 38) // JavaSE 1.6
				return true;
					
			if (major == 1 && minor == 7 && revision == 0 && update < 40) // JavaSE 1.7
				return true;
		} else if (vmname != null && vmname.startsWith("OpenJDK")) {

			/*
			 * OpenJDK:
			 */
					
			if (major == 1 && minor == 6) // JavaSE 1.6
				return true;

			// With "1.7.0_40", Oracle passes because 40 is not below 40, but OpenJDK is rejected
			// because 40 is below 45.
			if (major == 1 && minor == 7 && revision == 0 && update < 45) // JavaSE 1.7
				return true;
		}
					
		// Every vendor and VM not named above counts as safe.
		return false;
	}
	

	/*
	 * Other than Integer.parseInt() this function never throws an exception.
	 */
	private static int parseSafe(String s, int def) {
		try {
			// Integer.parseInt also throws NumberFormatException for null, so null input returns
			// the default as well.
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return def;
		}
	}	
	
}
