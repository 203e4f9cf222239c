package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Class supports in starting the AMX.
 */
public final class AMXSupport {

	private static final String BOOT_AMX_MBEAN_CANONICAL_NAME = "amx-support:type=boot-amx";
	private static final String AMX_DOMAIN = "amx";
	private static final String AMX_BOOT_COMMAND = "bootAMX";
	/**
	 * Wait between lookups of the boot MBean while it is not yet registered: 60 * 1000 = 60000 ms.
	 */
	private static final long AMX_RETRY_INTERVAL_MS = 60 * 1000;

	private static boolean tryStartingAMX = true;
	/**
	 * Long.MIN_VALUE + 60000 stays negative, so the first attempt always passes the interval
	 * check, and the sum does not overflow.
	 */
	private static long lastAMXStartupTry = Long.MIN_VALUE;
	private static final Object AMX_STARTUP_MUTEX = new Object();

	/**
	 * Reacts on JMX subscription to start AMX if this just was subscription to
	 * AMX JMX server.
	 *
	 * @param objectName
	 *            object name of new subscription
	 * @param mBeanServer
	 *            MBean server of new subscription
	 */
	public static void handleAMXSubscription(ObjectName objectName, MBeanServer mBeanServer) {
		if (DebugFlags.debugDisableAutomaticAmxStartupJava) {
			return;
		}

		if (!AMX_DOMAIN.equals(objectName.getDomain())) {
			return;
		}

		startAMX(mBeanServer, false);
	}

	/**
	 * To start AMX. If AMX startup was not already triggered, we check the
	 * availability of the AMX startup MBean within the MBean server. If it is
	 * available we will start the AMX.
	 *
	 * @param mBeanServer
	 *            the server in which AMX is installed
	 * @param synchronous
	 *            if <code>true</code>, AMX is started synchronous, else AMX is
	 *            started asynchronous in a new thread
	 *
	 */
	public static void startAMX(MBeanServer mBeanServer, boolean synchronous) {
		if (DebugFlags.debugDisableAutomaticAmxStartupJava) {
			return;
		}

		// Cheap check outside the lock for the common case where AMX startup was already
		// triggered; it is repeated under the lock.
		if (!tryStartingAMX) {
			return;
		}

		synchronized (AMX_STARTUP_MUTEX) {

			if (!tryStartingAMX) {
				return;
			}
			
			final long before = System.currentTimeMillis();
			// Throttles lookups: at most one lookup per interval, counted from the previous
			// attempt.
			if ((lastAMXStartupTry + AMX_RETRY_INTERVAL_MS) > before) {
				return;
			}

			if (DebugFlags.debugMetricsJava) {
				Logger.logDebug("metrics   ", "Trying to start AMX");
			}

			// Stored before the lookup, so a failed lookup also waits a full interval before the
			// next try.
			lastAMXStartupTry = before;

			final Set<ObjectInstance> matchingMBeans = getAmxStartUpBeans(mBeanServer);
			if (matchingMBeans.isEmpty()) {

				if (DebugFlags.debugMetricsJava) {
					Logger.logDebug("metrics   ", "Failed to find Amx startup MBean, defined as " + BOOT_AMX_MBEAN_CANONICAL_NAME + ". Retrying in "
							+ AMX_RETRY_INTERVAL_MS + " ms.");
				}

				return;
			}
			
			// Cleared before the boot runs, so bootAMX is invoked at most once even if the
			// invocation fails.
			tryStartingAMX = false;

			final Thread starterThread = new Thread() {
				@Override
				public void run() {
					for (ObjectInstance startUpBean : matchingMBeans) {
						if (DebugFlags.debugMetricsJava) {
							Logger.logDebug("metrics   ", "Starting AMX. This might take some time...");
						}
						
						try {
							mBeanServer.invoke(startUpBean.getObjectName(), AMX_BOOT_COMMAND, new Object[0], new String[0]);
							
							if (DebugFlags.debugMetricsJava) {
								long after = System.currentTimeMillis();
								Logger.logDebug("metrics   ", "Successfully started AMX. Startup time: " + (after - before) + " ms");
							}
						} catch (Exception e) {
							if (DebugFlags.debugMetricsJava) {
								Logger.logException(Logger.LogLevel.DEBUG, "metrics   ", "Error starting AMX by invoking: " + startUpBean + "/bootAmx(): ", e);
							}
						}
					}
				}
			};

			if (synchronous) {
				// run() executes on the calling thread; no new thread is started in synchronous
				// mode.
				starterThread.run();
			} else {
				// A daemon thread does not keep the JVM alive if the boot is still running at
				// shutdown.
				starterThread.setDaemon(true);
				starterThread.start();
			}
		}
	}

	/**
	 * Queries the MBeanServer to check if required AMX MBeans are available.
	 *
	 * @param mBeanServer
	 *            MBeanServer to query
	 * @return Set of ObjectInstances from MBeanServer
	 */
	private static Set<ObjectInstance> getAmxStartUpBeans(MBeanServer mBeanServer) {
		try {
			ObjectName amxStartUpMBean = new ObjectName(BOOT_AMX_MBEAN_CANONICAL_NAME);

			return mBeanServer.queryMBeans(amxStartUpMBean, null);
		} catch (Exception e) {
			if (DebugFlags.debugMetricsJava) {
				Logger.logException(Logger.LogLevel.DEBUG, "metrics   ", "Error during AMX startUpBean lookup", e);
			}
		}

		// An empty result is treated like a missing MBean, so startAMX retries after the interval.
		return new HashSet<ObjectInstance>(0);
	}
}
