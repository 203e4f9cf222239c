/*
 * Keeps a set of MBean subscriptions in step with the MBeans that are actually registered, and
 * runs their measurements. performMeasurements first calls checkForUpdates, which isUpToDate
 * rate-limits. The check queries the platform MBean server and then each other server from the
 * registry for names matching the subscribed ObjectNames. When a server's matching names differ
 * from those stored in prevObjectNames, the subscription manager receives the old and new sets.
 * Slow queries can switch off later update checks, and slow measurement passes can mark the next
 * pass for profiling. Only the change flag is atomic; all other state is plain fields.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.MBeanServerRegistry;
import com.dynatrace.agent.measures.core.PluginMeasurement;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * This entity is responsible for tracking an applications MBeans (that are of interest to us).
 */
public final class MBeanTracker {
    // Slow MBean queries are warned about a limited number of times; after a warning further update checks are disabled.
    private static final int QUERY_TIME_WARNING_THRESHOLD = 5000; // 5 s
    /**
     * A warning needs this many slow queries in a row; any faster query resets the run to zero.
     */
    private static final int MIN_NUM_CONSECUTIVE_QUERY_TIME_VIOLATIONS = 3;
    /**
     * Once this many warnings have been logged, query durations are no longer compared against the
     * threshold at all.
     */
    private static final int MAX_NUM_QUERY_TIME_WARNINGS = 3;
    
    private final MBeanSubscriptionManager mBeanSubscriptionManager;
    private final MBeanServerProvider platformMBeanServerProvider;
    private final MBeanServerRegistry mBeanServerRegistry;
    private final ThreadMXBean threadMXBean;
    /**
     * Last seen matching names per server proxy. A proxy absent here counts as having had none, so
     * its first check reports a change whenever anything matches.
     */
    private final Map<MBeanServerProxy, Set<ObjectName>> prevObjectNames = new HashMap<>();
    /**
     * Wall-clock time of the last check that was not skipped. It starts at 0, so the first check
     * is not skipped unless an interval exceeds the current epoch time.
     */
    private long lastUpToDateCheck;
    /**
     * Created on the first check and rebuilt when the server it holds comes back null, which the
     * warning text attributes to a weak reference.
     */
    private MBeanServerProxy platformServerProxy;
    private int numQueryTimeViolations;
    private int numLoggedQueryTimeViolations;
    /**
     * Set by notifyMBeansChanged and cleared only when isUpToDate lets a check run.
     */
    private final AtomicBoolean haveMBeansChanged = new AtomicBoolean(false);
    /**
     * Set after the first slow-query warning unless updates are forced, and never cleared
     * afterwards.
     */
    private boolean disableUpdates;
    /**
     * Handed to the subscription manager on the following measurement pass.
     */
    private boolean profileNextIteration;
    /**
     * Counts the passes marked for profiling; the count never goes above
     * optionMaxProfiledJmxIterationsJava.
     */
    private int numProfiledIterations;
    
    /**
     * Supplies the platform MBean server; the tracker calls it on the first check and again
     * whenever the proxy's server is null.
     */
    public interface MBeanServerProvider {
        public abstract MBeanServer get();
    }
    
    public static class PlatformMBeanServerProvider implements MBeanServerProvider {
        @Override
        public MBeanServer get() {
            return ManagementFactory.getPlatformMBeanServer();
        }
    }

    /**
     * Only builds state; no MBean query happens until the first performMeasurements call.
     */
    public MBeanTracker(List<MBeanSubscription> subscriptions, MBeanServerProvider platformMBeanServerProvider, MBeanServerRegistry mBeanServerRegistry) {
        mBeanSubscriptionManager = new MBeanSubscriptionManager(subscriptions);
        this.platformMBeanServerProvider = platformMBeanServerProvider;
        this.mBeanServerRegistry = mBeanServerRegistry;
        this.threadMXBean = ManagementFactory.getThreadMXBean();
    }

    public void notifyMBeansChanged() {
        haveMBeansChanged.set(true);
    }

    /**
     * Brings subscriptions up to date, then times the measurement pass in both wall-clock and
     * thread CPU time. If either exceeds its limit, profiling is enabled and the cap is not
     * reached, the next pass is profiled; otherwise the flag is cleared. Example: with a cap of 2
     * and three slow passes in a row, the second and third passes are profiled, and the fourth is
     * not.
     */
    public List<PluginMeasurement> performMeasurements() {
        checkForUpdates();

        // getCurrentThreadCpuTime returns -1 when CPU time measurement is unsupported or disabled;
        // both readings are then -1 and the CPU difference is 0.
        long startCpuTime = threadMXBean.getCurrentThreadCpuTime();
        long start = System.nanoTime();
        
        List<PluginMeasurement> result = mBeanSubscriptionManager.performMeasurements(profileNextIteration);
        
        long durationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        long cpuTimeMillis = TimeUnit.NANOSECONDS.toMillis(threadMXBean.getCurrentThreadCpuTime() - startCpuTime);

        boolean wasSlow =
            durationMillis > AgentOptions.optionMaxDurationMillisPerJmxMetricJava ||
            cpuTimeMillis > AgentOptions.optionMaxCpuTimeMillisPerJmxMetricJava;

        if (!AgentOptions.optionDisableJmxMetricProfilingJava
                && wasSlow
                && numProfiledIterations < AgentOptions.optionMaxProfiledJmxIterationsJava)
        {
            ++numProfiledIterations;
            profileNextIteration = true;
        } else {
            profileNextIteration = false;
        }
        
        return result;
    }

    /**
     * Returns true to skip a check while the interval for the current mode has not elapsed since
     * the last check. The modes, in priority order, are a pending change notification, the startup
     * window after agent start, and steady state. Example: with a 10 s on-change interval and the
     * last check at 100000 ms, a notification at 105000 keeps returning true until 110000, when
     * the check runs and the flag is cleared.
     */
    private boolean isUpToDate() {
        long now = System.currentTimeMillis();
        boolean isStartup = now < Agent.getAgentStartupTime() + (AgentOptions.optionMBeanStartupDurationJava * 1000L);
        if (haveMBeansChanged.get()) {
            if (now < lastUpToDateCheck + (AgentOptions.optionMBeanUpdateIntervalOnChangeJava * 1000L)) return true;
        } else if (isStartup) {
            if (now < lastUpToDateCheck + (AgentOptions.optionMBeanUpdateIntervalDuringStartupJava * 1000L)) return true;
        } else {
            // This debug flag suppresses checks only in steady state; a change notification or the
            // startup window still triggers them.
            if (DebugFlags.debugDisableMBeanUpdatesJava) return true;
            if (now < lastUpToDateCheck + (AgentOptions.optionMBeanUpdateIntervalJava * 1000L)) return true;
        }
        // The flag is cleared before the update runs, so a notification arriving during the update
        // stays set and shortens the next wait.
        lastUpToDateCheck = now;
        haveMBeansChanged.set(false);
        return false;
    }

    /**
     * Resolves the platform server and updates it first, then updates each registry server that is
     * a different instance. The shared handledBeans set assigns each ObjectInstance to the first
     * server that returns it.
     */
    private void checkForUpdates() {
        if (isUpToDate()) return;
        // Once disabled, update checks are skipped entirely so prevObjectNames is never modified,
        // unless debugForceMBeanUpdates is enabled, which always performs the update check.
        if (disableUpdates && !DebugFlags.debugForceMBeanUpdatesJava) return;
        if (DebugFlags.debugMetricsVerboseJava) Logger.logDebug("metrics   ", Logger.Padding.INFO, "Check if instance map needs to be updated");

        MBeanServer platformMBeanServer;
        if (platformServerProxy == null) {
            platformMBeanServer = platformMBeanServerProvider.get();
            platformServerProxy = new MBeanServerProxy(platformMBeanServer);
        } else {
            platformMBeanServer = platformServerProxy.getMBeanServer();
            if (platformMBeanServer == null) {
                Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Weak reference to PlatformMBeanServer became null. Calling ManagementFactory.getPlatformMBeanServer() again.");

                platformMBeanServer = platformMBeanServerProvider.get();
                platformServerProxy = new MBeanServerProxy(platformMBeanServer);
            }
        }
        
        Set<ObjectInstance> handledBeans = new HashSet<ObjectInstance>();
        doUpdate(platformServerProxy, handledBeans);

        for (MBeanServerProxy mBeanServerProxy : mBeanServerRegistry.getSpecialMBeanServerProxies()) {
            // Skips a registry proxy that wraps the platform server itself, so that server is not
            // queried twice under a second proxy key.
            if (mBeanServerProxy.getMBeanServer() == platformMBeanServer) continue;

            doUpdate(mBeanServerProxy, handledBeans);
        }
    }
    
    /**
     * Queries the server for each subscribed name and keeps only matches not claimed by an earlier
     * server. It times the queries, forwards a changed name set to the subscription manager, and
     * then stores that set as the new baseline.
     */
    private void doUpdate(MBeanServerProxy mBeanServerProxy, Set<ObjectInstance> handledBeans) {
        MBeanServer mBeanServer = mBeanServerProxy.getMBeanServer();
        if (mBeanServer == null) {
            Logger.log(Logger.LogLevel.WARNING, "metrics   ", "MBeanServer is null. Skip update for this server.");
            return;
        }
        
        Set<ObjectName> subscribedObjectNames = mBeanSubscriptionManager.getSubscribedObjectNames();
        //determine which MBeans we know that are still available
        long start = System.currentTimeMillis();
        Set<ObjectInstance> curBeans = new LinkedHashSet<ObjectInstance>();
        boolean hasLoggedExceptionWithStackTrace = false;
        for (ObjectName subscribedObjectName : subscribedObjectNames) {
            AMXSupport.handleAMXSubscription(subscribedObjectName, mBeanServer);

            Set<ObjectInstance> matchingBeans;
            try {
                matchingBeans = mBeanServer.queryMBeans(subscribedObjectName, null);
                matchingBeans.removeAll(handledBeans);
                curBeans.addAll(matchingBeans);
                handledBeans.addAll(matchingBeans);
            } catch (Exception e) {
                if (hasLoggedExceptionWithStackTrace) {
                    if (DebugFlags.debugMetricsJava) {
                        Logger.logException(Logger.LogLevel.DEBUG, "metrics   ", "Internal error in queryMBeans for server " + mBeanServer, e);
                    }
                } else {
                    Logger.logExceptionWithStackTrace(Logger.LogLevel.INFO, "metrics   ", "Internal error in queryMBeans for server " + mBeanServer, e);
                    hasLoggedExceptionWithStackTrace = true;
                }
            }
        }
        
        if (DebugFlags.debugMetricsJava) {
            long duration = System.currentTimeMillis() - start;
            Logger.log(Logger.LogLevel.DEBUG, "metrics   ", "Querying MBeans took " + duration + " ms");
        }
        
        // The timing covers all queries for this server. The violation counter is a tracker field
        // rather than a per-server one, so slow calls for different servers add to the same run of
        // three.
        if (numLoggedQueryTimeViolations < MAX_NUM_QUERY_TIME_WARNINGS) {
            long duration = System.currentTimeMillis() - start;
            if (duration >= QUERY_TIME_WARNING_THRESHOLD) {
                numQueryTimeViolations++;
                if (numQueryTimeViolations >= MIN_NUM_CONSECUTIVE_QUERY_TIME_VIOLATIONS) {
                    Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Querying MBeans took at least " + QUERY_TIME_WARNING_THRESHOLD + " ms in " +
                            MIN_NUM_CONSECUTIVE_QUERY_TIME_VIOLATIONS + " consecutive executions (last one took " + duration + " ms). CPU overhead may be significant");
                    ++numLoggedQueryTimeViolations;
                    numQueryTimeViolations = 0;
                    // With forced updates the checks continue, so up to three warnings can be
                    // logged; otherwise checks stop after the first warning.
                    if (!DebugFlags.debugForceMBeanUpdatesJava) {
                        Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Disabled update checks");
                        disableUpdates = true;
                    }
                }
            } else {
                numQueryTimeViolations = 0;
            }
        }

        Set<ObjectName> curObjectNames = new LinkedHashSet<ObjectName>();
        for (ObjectInstance objectInstance : curBeans) {
            curObjectNames.add(objectInstance.getObjectName());
        }

        // The names are compared as sets, so only a change in membership, not in order, triggers
        // an update.
        boolean sameObjectNamesAvailable = this.getPrevObjectNames(mBeanServerProxy).equals(curObjectNames);
        if (!sameObjectNamesAvailable && DebugFlags.debugMetricsJava) {
            Logger.logDebug("metrics   ", Logger.Padding.INFO, "Different MBeans are available since last check for server " + mBeanServer);
        }
        
        if (sameObjectNamesAvailable) return;

        // The old set is read before the put below replaces it, so the manager receives both the
        // old and the new set.
        mBeanSubscriptionManager.update(mBeanServerProxy, getPrevObjectNames(mBeanServerProxy), curObjectNames);

        prevObjectNames.put(mBeanServerProxy, curObjectNames);
    }

    /**
     * Returns an unmodifiable empty set for unknown proxies; callers here only read from it.
     */
    private Set<ObjectName> getPrevObjectNames(MBeanServerProxy mBeanServerProxy) {
        Set<ObjectName> prevNames = prevObjectNames.get(mBeanServerProxy);
        if (prevNames == null) {
            return Collections.emptySet();
        }
        return prevNames;
    }
}
