/*
 * Holds process-wide agent state in static fields: identifiers that read -1 until their setters
 * run, a shared string hash cache, a serial counter, and pluggable native interfaces that many
 * methods simply forward to. Each interface starts as a native-backed object and can be swapped
 * through its setter, for example with setAgentNativeDummy, which resetNativeAgent undoes for
 * agentNativeImpl alone. Timing checks for JVM metrics and JMX measure their delays from
 * agentStartupTime. Shutdown works through a read-write lock: worker threads hold the read lock,
 * and shutdown sets a flag and then briefly waits for the write lock. The cloud events pair is
 * built lazily and dropped together under the class lock.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.cloudevents.CloudEvents;
import com.dynatrace.agent.cloudevents.IncomingHttpCloudEvents;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.StackTrace;
import com.dynatrace.agent.util.StringMurmur2HashCache;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@GraalNativeInitializeAtBuildTime
public final class Agent {

	/**
	 * Prefixes checked by isAgentClass; the servlet ones end in part of a simple class name, so
	 * they match only classes in those packages whose simple name begins with that word.
	 */
	private static final String AGENT_PACKAGE = "com.dynatrace.agent.";
	private static final String JAVAX_SERVLET_ADDONS = "javax.servlet.Dynatrace";
	private static final String JAVAX_SERVLET_HTTP_ADDONS = "javax.servlet.http.Dynatrace";
	private static final String JAKARTA_SERVLET_ADDONS = "jakarta.servlet.Dynatrace";
	private static final String JAKARTA_SERVLET_HTTP_ADDONS = "jakarta.servlet.http.Dynatrace";

	/**
	 * Set once during class initialization; it is the zero point for every delay and for the
	 * five-minute give-up in the MBean server checks.
	 */
	private static final long agentStartupTime = System.currentTimeMillis();
	private static final AgentConfiguration config = new AgentConfiguration();

	/**
	 * Shared by all callers of getNextSerialNumber; it is allowed to overflow, because the result
	 * is masked to a non-negative value.
	 */
	private static final AtomicInteger curSerialNumber = new AtomicInteger(0);

	private static final StringMurmur2HashCache stringHashCache = new StringMurmur2HashCache();

	/**
	 * Volatile so that a call to notifyPlatformMBeanServerCreated on one thread is seen by
	 * isPlatformMBeanServerReady on another.
	 */
	private static volatile boolean isPlatformMBeanServerCreated;
	/**
	 * Latched to true after a late failure to get the platform MBean server; nothing in this class
	 * resets it.
	 */
	private static boolean stopCheckingPlatformMBeanServer;
	private static boolean isInitialized = false;
	/**
	 * Each identifier reads -1 until its setter has run.
	 */
	private static long agentId = -1L;
	private static int clusterId = -1;
	private static int tenantId = -1;
	private static long processGroupInstanceId = -1L;
	private static long processGroupId = -1L;
	private static long osiId = -1L;
	private static long containerGroupInstanceId = -1L;
	/**
	 * Replaceable through the setters below; reads and writes are not synchronized.
	 */
	private static AgentNativeInterface agentNativeImpl = new AgentNative();
	private static AlertSubmitterInterface alertSubmitterImpl = new AlertSubmitterNative();
	private static CorrelationInterface correlationImpl = new CorrelationNative();
	private static final JvmInterface jvmImpl = new JvmNative();
	private static ServerIdLogicInterface serverIdLogicImpl = new ServerIdLogicNative();
	private static UemNativeInterface uemNativeImpl = new UemNative();
	private static volatile boolean isInShutdown = false;
	private static final ReentrantReadWriteLock shutdownLock = new ReentrantReadWriteLock();
	/**
	 * Caches only a positive answer, so a false result does not stop later queries.
	 */
	private static boolean isClusterTimeAvailable = false;

	private static CloudEvents cloudEvents;
	private static IncomingHttpCloudEvents incomingHttpCloudEvents;

	private Agent() {
	}

	public static boolean isInitialized() {
		return isInitialized;
	}

	public static void setInitialized() {
		isInitialized = true;
	}

	public static void setUninitialized() {
		isInitialized = false;
	}

	public static boolean isClusterTimeAvailable() {
		// Once native reports true, no further native calls are made; while it reports false,
		// every call asks native again.
		if (isClusterTimeAvailable) {
			return true;
		} else {
			isClusterTimeAvailable = getNative().isClusterTimeAvailable();
			return isClusterTimeAvailable;
		}
	}

	static AgentNativeInterface getNative() {
		return agentNativeImpl;
	}

	public static void setNativeAgent(AgentNativeInterface agentNativeImpl) {
		Agent.agentNativeImpl = agentNativeImpl;
	}

	public static void setAgentNativeDummy() {
		setNativeAgent(new AgentNativeDummy());
	}

	public static AlertSubmitterInterface getAlertSubmitter() {
		return alertSubmitterImpl;
	}

	public static void setAlertSubmitter(AlertSubmitterInterface alertSubmitterImpl) {
		Agent.alertSubmitterImpl = alertSubmitterImpl;
	}

	public static void resetNativeAgent() {
		agentNativeImpl = new AgentNative();
	}

	public static CorrelationInterface getCorrelation() {
		return correlationImpl;
	}

	public static void setCorrelation(CorrelationInterface correlationImpl) {
		Agent.correlationImpl = correlationImpl;
	}

	public static ServerIdLogicInterface getServerIdLogic() {
		return serverIdLogicImpl;
	}

	public static void setServerIdLogic(ServerIdLogicInterface serverIdLogicImpl) {
		Agent.serverIdLogicImpl = serverIdLogicImpl;
	}

	public static UemNativeInterface getUemNative() {
		return uemNativeImpl;
	}

	public static void setUemNative(UemNativeInterface uemNativeImpl) {
		Agent.uemNativeImpl = uemNativeImpl;
	}

	public static long getAgentId() {
		return agentId;
	}

	static void setAgentId(long agentId) {
		Agent.agentId = agentId;
	}

	public static void setClusterId(int clusterId) {
		Agent.clusterId = clusterId;
	}

	public static int getClusterId() {
		return clusterId;
	}

	static void setTenantId(int tenantId) {
		Agent.tenantId = tenantId;
	}

	public static int getTenantId() {
		return tenantId;
	}

	static void setProcessGroupInstanceId(long processGroupInstanceId) {
		Agent.processGroupInstanceId = processGroupInstanceId;
	}

	public static long getProcessGroupInstanceId() {
		return processGroupInstanceId;
	}

	public static void setProcessGroupId(long processGroupId) {
		Agent.processGroupId = processGroupId;
	}

	public static long getProcessGroupId() {
		return processGroupId;
	}

	static void setOsiId(long osiId) {
		Agent.osiId = osiId;
	}

	public static long getOsiId() {
		return osiId;
	}

	static void setContainerGroupInstanceId(long containerGroupInstanceId) {
		Agent.containerGroupInstanceId = containerGroupInstanceId;
	}

	public static long getContainerGroupInstanceId() {
		return containerGroupInstanceId;
	}

	public static long getAgentStartupTime() {
		return agentStartupTime;
	}

	public static String getAgentIdString() {
		String hexString = Long.toHexString(getAgentId());
		// Left-pads the hex form to 16 digits: an id of 255 gives "ff", and cutting 2 characters
		// off the zero string yields "00000000000000ff"; the default -1 is already 16 digits
		// ("ffffffffffffffff") and gets no padding.
		return "0000000000000000".substring(hexString.length()) + hexString;
	}

	public static AgentConfiguration getConfig() {
		return config;
	}

	public static boolean isAgentClass(String className) {
		// Plain prefix tests on the fully qualified name; a null name throws NullPointerException.
		return className.startsWith(AGENT_PACKAGE)
				|| className.startsWith(JAVAX_SERVLET_ADDONS)
				|| className.startsWith(JAVAX_SERVLET_HTTP_ADDONS)
				|| className.startsWith(JAKARTA_SERVLET_ADDONS)
				|| className.startsWith(JAKARTA_SERVLET_HTTP_ADDONS);
	}

	public static int getNextSerialNumber() {
		// The mask clears the sign bit, so overflow stays in range: when the counter wraps to
		// Integer.MIN_VALUE (0x80000000), the result is 0.
		int serialNo = curSerialNumber.incrementAndGet() & 0x7fffffff;
		if (serialNo == CorrelationInterface.INVALID_SERIAL_NO) {
			// we will return 0 only once per 2^31 calls, so get next index
			serialNo = curSerialNumber.incrementAndGet() & 0x7fffffff;
		}
		return serialNo;
	}

	public static String getNativeProperty(String name) {
		return agentNativeImpl.getNativeProperty(name);
	}

	public static long cacheString(String value, int maxStringLength) {
		// value could be null but call to native will fail
		if (value == null) {
			return Constants.STRINGHASH_INVALID;
		}

		// The hash comes from the shared cache, and the current correlation implementation
		// registers it with the value; its return value becomes the result.
		long hash = hashString(value, maxStringLength);
		return getCorrelation().registerCachedString(hash, value, maxStringLength);
	}

	public static long hashString(String value, int maxStringLength) {
		return stringHashCache.hashString(value, maxStringLength);
	}

	public static void sendUemSignalMessage(int serverId, String queryString, String sessionCookie, String referer, String userAgent,
			String remoteIP, int latency, String detectionReasonHeader, String visitId, int applicationDetectionReason,
			String applicationId, String[] beaconRequestHeaders, String[] beaconCookies, byte[] postBody, long requestStartTimeMillis,
			SerializationConstants.IpMasking ipAddressMaskingMode, SerializationConstants.ContentType contentType) {
		// Enums cross to native as numeric ids; a null masking mode is sent as IpMasking.None and
		// a null content type as ContentType.UEM.
		uemNativeImpl.sendUemSignalMessage(serverId, queryString, sessionCookie, referer, userAgent, remoteIP, latency,
				detectionReasonHeader, visitId, applicationDetectionReason, applicationId, beaconRequestHeaders, beaconCookies, postBody,
				requestStartTimeMillis, ipAddressMaskingMode != null ? ipAddressMaskingMode.getNativeEnumId() : SerializationConstants.IpMasking.None.getNativeEnumId(),
				contentType != null ? contentType.getNativeEnumId() : SerializationConstants.ContentType.UEM.getNativeEnumId());
	}

	/**
	 * Never returns null: a null object, an Exception from toString and a null toString result
	 * each map to a fixed text; Errors are not caught.
	 */
	public static String makeString(Object o) {
		if (o == null) {
			return "null";
		}
		String ret;
		try {
			ret = o.toString();
		} catch (Exception e) {
			ret = "toString() failed";
		}
		return ret == null ? "toString() returned null" : ret;
	}

	/*
	 * The method shall be called before initialization of other JVM monitoring
	 * mechanisms (JMX, heap, GC).
	 * If metric capturing is not allowed, the returned value is false and this method is no-op.
	 */
	public static boolean isJvmMetricCapturingAllowed() {
		if (AgentOptions.optionDisableJvmMetricsJava) {
			return false;
		}

		long now = System.currentTimeMillis();
		// Both the delay option and the 1000L factor are in seconds; with a delay of 60, the
		// method returns false until 60000 ms after agentStartupTime.
		if (now < agentStartupTime + AgentOptions.optionDelayJvmMetricsJava * 1000L) {
			return false;
		}

		return true;
	}

	public static boolean isPlatformMBeanServerReady() {
		// The checks run in order: debug override, latched give-up, minimum delay, then the
		// maximum-delay wait for notification, and finally a probe of the server itself.
		if (DebugFlags.debugEnableInstantJmxCapturingJava) {
			return true;
		}

		if (stopCheckingPlatformMBeanServer) { // we ran in exception and have stopped checking PlatformMBeanServer at all
			return false;
		}

		long now = System.currentTimeMillis();
		if (!DebugFlags.debugDisableJmxMinWaitTimeJava) { // for debugging purpose
			if (now < agentStartupTime + AgentOptions.optionDelayJmxMetricsMinJava * 1000L) {
				return false;
			}
		}

		// Until the maximum delay has passed, the method waits for
		// notifyPlatformMBeanServerCreated; afterwards it probes anyway. For example, with a
		// minimum of 10 s and a maximum of 60 s, it is false at 5 s, false at 20 s unless
		// notified, and probed at 70 s.
		if (!isPlatformMBeanServerCreated && now < agentStartupTime + AgentOptions.optionDelayJmxMetricsMaxJava * 1000L) {
			return false;
		}

		// getting the PlatformMBeanServer may throw; if it keeps failing, we give up on MBeans altogether

		try {
			// The result is discarded; the call serves only as a probe, and the first successful
			// call also creates the platform MBean server.
			ManagementFactory.getPlatformMBeanServer();
		} catch (Throwable t) { // catch Throwable to catch possible errors as well, e.g. NoClassDefFoundError
			// The five minutes count from agentStartupTime, not from the first failure, so earlier
			// failures only return false and are retried on the next call.
			if (System.currentTimeMillis() > agentStartupTime + PLATFORM_MBEAN_SERVER_INIT_FAILED) {
				// we know for sure that there is some exception in PlatformMBeanServer and so we will not
				// check PlatformMBeanServer again.
				stopCheckingPlatformMBeanServer = true;

				// A SecurityException is logged at INFO, and any other Throwable at WARNING, each
				// with its stack trace.
				if (t instanceof SecurityException) {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.INFO, "agent     ", "We are not allowed to access PlatformMBeanServer. Will not query it again", t);
				} else {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "PlatformMBeanServer initialization probably failed. Will not query it again", t);
				}
			} else {

				if (DebugFlags.debugMetricsJava) {
					Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "agent     ", "ManagementFactory.getPlatformMBeanServer() threw exception. Will try again later", t);
				}
			}
			return false;
		}

		return true;
	}

	public static void notifyPlatformMBeanServerCreated() {
		isPlatformMBeanServerCreated = true;
	}

	/**
	 * 300000 ms; a compile-time constant, so it may be declared after its use above.
	 */
	private static final long PLATFORM_MBEAN_SERVER_INIT_FAILED = 5 * 60 * 1000; // 5 minutes

	public static void addProcessGroupTech(String type, String edition, String version) {
		agentNativeImpl.addProcessGroupTech(type, edition, version);
	}

	public static void reportUnhandledException(String className, String exceptionMessage, String stackTrace) {
		agentNativeImpl.reportUnhandledException(className, exceptionMessage, stackTrace);
	}

	public static void shutdownHook() {
		agentNativeImpl.shutdownHook();
	}

	/**
	 * Marks the agent as shutting down and then waits up to one second for the write lock of the shutdown lock.
	 *
	 * Agent worker threads hold the read lock (see {@link #getShutdownLock()}) while they work, so the write lock
	 * can only be obtained once no worker holds it. The write lock is released right after it was acquired.
	 */
	public static void shutdown() {
		// The flag is set before the lock wait, so workers that check isInShutdown can see it
		// while shutdown is still waiting.
		isInShutdown = true;
		try {
			// If the write lock is not obtained within one second, shutdown returns anyway and
			// workers may still be running.
			boolean locked = shutdownLock.writeLock().tryLock(1, TimeUnit.SECONDS);
			if (locked) {
				shutdownLock.writeLock().unlock();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status that the interrupted tryLock cleared.
			Thread.currentThread().interrupt();
		}
	}

	public static ReentrantReadWriteLock.ReadLock getShutdownLock() {
		// Returns the lock itself; callers lock and unlock it and must release it, or shutdown
		// waits its full second.
		return shutdownLock.readLock();
	}

	public static boolean isInShutdown() {
		return isInShutdown;
	}

	public static void classLoaderFinalize() {
		agentNativeImpl.classLoaderFinalize();
	}

	public static void reportHeapDumpFinished(String message) {
		agentNativeImpl.reportHeapDumpFinished(message);
	}

	public static long registerSyntheticMethod(String className, String methodName) {
		return agentNativeImpl.registerSyntheticMethod(className, methodName);
	}

	public static String getProcessCommandLine() {
		return agentNativeImpl.getProcessCommandLine();
	}

	/**
	 * Send software component information after class loading
	 *
	 * @param message Suspected main class. It may not be the real main class
	 * @param evidenceSources JVM parameter or external parameter from D agent option
	 * @param evidenceValues JVM parameter or external parameter from D agent option
	 * @param codeSourceLocation Code base url of the suspected class
	 */
	public static void reportSoftwareComponent(String message, int[] evidenceSources, String[] evidenceValues, String codeSourceLocation) {
		agentNativeImpl.reportSoftwareComponent(message, evidenceSources, evidenceValues, codeSourceLocation);
	}

	public static byte[] transformAnonymousClass(ClassLoader loader, byte[] data) {
		return agentNativeImpl.transformAnonymousClass(loader, data);
	}

	/**
	 * Method ID as used by the JVM
	 */
	public static class MethodId {

		/**
		 * The class from the lookup is kept next to the id, and callNonVirtualMethod reads both
		 * fields directly.
		 */
		private final Class<?> clazz;
		private final long methodId;

		public MethodId(Class<?> clazz, long methodId) {
			this.clazz = clazz;
			this.methodId = methodId;
		}

		@Override
		public String toString() {
			return "MethodId[" + clazz.getSimpleName() + "," + methodId + "]";
		}

	}

	public static MethodId lookupMethod(Class<?> clazz, String name, String signature) throws NoSuchMethodException {
		try {
			// Only NoSuchMethodError is converted; its message is carried over but it is not
			// attached as the cause, and other errors propagate.
			long methodId = jvmImpl.lookupMethodId(clazz, name, signature);
			return new MethodId(clazz, methodId);
		} catch (NoSuchMethodError e) {
			// convert errors to exceptions, so we can handle them gracefully
			throw new NoSuchMethodException(e.getMessage());
		}
	}

	public static Object callNonVirtualMethod(Object object, MethodId methodId) {
		// The receiver is passed together with the class and id that lookupMethod captured.
		return jvmImpl.callNonVirtualMethod(object, methodId.clazz, methodId.methodId);
	}

	public static long getClusterTimeMillis() {
		return agentNativeImpl.getClusterTimeMillis();
	}

	public static boolean incrementVulnerableFunctionCallCount(long methodId, long increment) {
		return agentNativeImpl.incrementVulnerableFunctionCallCount(methodId, increment);
	}

	public static long[] getStackFrames(int maxFrames, boolean skipTopAgentFrames) {
		// Skipping starts at depth 2; this call differs from getStackTrace only in passing false
		// as the last flag and in returning the raw array.
		int startDepth = skipTopAgentFrames ? 2 : 0;
		return agentNativeImpl.getStackTrace(maxFrames, startDepth, skipTopAgentFrames, false);
	}

	public static StackTrace getStackTrace(int maxFrames, boolean skipTopAgentFrames) {
		// skip the two topmost frames when requested, so agent-internal frames are not part of the trace
		int startDepth = skipTopAgentFrames ? 2 : 0;
		// Same depth rule as getStackFrames, but it passes true as the last flag and wraps the
		// array in a StackTrace.
		long[] arr = agentNativeImpl.getStackTrace(maxFrames, startDepth, skipTopAgentFrames, true);
		return new StackTrace(arr);
	}

	/**
	 * Resolve method ID to a readable method description.
	 */
	public static String resolveMethodId(long methodId) {
		// An id of 0 is answered locally, with no native call.
		if (methodId == 0) {
			return "<no method>";
		}
		return agentNativeImpl.resolveMethodId(methodId);
	}

	/**
	 * Resolve location to source line number; returns -1 for an unknown method or location.
	 */
	public static int resolveLocation(long methodId, long location) {
		// An id of 0 or a location of -1 gives -1 without asking native.
		if (methodId == 0 || location == -1) {
			return -1;
		}
		return agentNativeImpl.resolveLocation(methodId, location);
	}

	public static Map<String, String> getEnrichmentMetadata() {
		Map<String,String> res = agentNativeImpl.getEnrichmentMetadata();
		// A null from native becomes an empty, immutable map, so callers can iterate it without a
		// null check.
		if(res == null) {
			return Collections.emptyMap();
		}
		return res;
	}

	public static synchronized IncomingHttpCloudEvents getIncomingHttpCloudEvents() {
		// Both objects are created together on first use, and the pair shares one CloudEvents
		// instance; synchronization keeps concurrent first calls from building two pairs.
		if(incomingHttpCloudEvents == null) {
			cloudEvents = new CloudEvents();
			incomingHttpCloudEvents = new IncomingHttpCloudEvents(cloudEvents);
		}
		return incomingHttpCloudEvents;
	}
	public static synchronized void clearIncomingHttpCloudEvents() {
		// Both references are dropped, so the next getIncomingHttpCloudEvents builds a fresh pair.
		if(incomingHttpCloudEvents != null) {
			incomingHttpCloudEvents = null;
			cloudEvents = null;
		}
	}
}
