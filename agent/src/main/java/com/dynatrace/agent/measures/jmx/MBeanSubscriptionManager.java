package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.PluginMeasurement;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Manager class that keeps track of matching {@link MBeanSubscriptionInstance}s of specific {@link MBeanSubscription}s.
 */
public final class MBeanSubscriptionManager {
    /** All {@link MBeanSubscription}s managed by this class. */
    private final Set<MBeanSubscription> subscriptions;
    /** Cached {@link Set} of {@link ObjectName}s that all remote servers need to subscribe to. */
    private final Set<ObjectName> subscribedObjectNames;

    /** The {@link Map} that stores {@link MBeanSubscriptionInstance}s for every {@link MBeanSubscription}. */
    private final Map<MBeanSubscription, List<MBeanSubscriptionInstance>> subscriptionInstanceMap = new LinkedHashMap<MBeanSubscription, List<MBeanSubscriptionInstance>>();

    /** Set of plugin IDs that we have already logged a warning for. This prevents frequent warnings for the same plugin. */
    private final Set<String> sLoggedLimitWarningForPlugin = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Create a new {@link MBeanSubscriptionManager} with a given set of {@link MBeanSubscription}s.
     * 
     * @param subscriptions
     *            All {@link MBeanSubscription}s managed by this class.
     */
    public MBeanSubscriptionManager(Collection<MBeanSubscription> subscriptions) {
        // A LinkedHashSet keeps the caller's order and drops duplicates, so update() checks
        // subscriptions in a fixed order.
        this.subscriptions = new LinkedHashSet<MBeanSubscription>(subscriptions);
        subscribedObjectNames = extractObjectNames(subscriptions);
    }

    /**
     * Extract {@link ObjectName}s from a given set of {@link MBeanSubscription}s.
     * 
     * @param msubs
     *            The {@link MBeanSubscription}s to process.
     * @return A {@link Set} of {@link ObjectName}s processed from the given {@link MBeanSubscription}s.
     */
    private static Set<ObjectName> extractObjectNames(Collection<MBeanSubscription> msubs) {
        Set<ObjectName> objectNames = new HashSet<ObjectName>();
        for (MBeanSubscription msub : msubs) {
            ObjectNameQuery query = msub.getObjectNameQuery();
            try {
                // A null result means the query cannot be turned into an ObjectName; that
                // subscription is left out of the set but still takes part in matching in
                // update().
                ObjectName objName = query.toObjectName();
                if (objName != null) {
                    objectNames.add(objName);
                } else {
                    if (DebugFlags.debugMetricsJava) {
                        Logger.logDebug("metrics   ", Logger.Padding.ABORT, "Object name pattern is not supported: " + query.toString());
                    }
                }
            } catch (Exception e) {
                // One failing subscription is logged and skipped, so the others still add their
                // names.
                Logger.log(Logger.LogLevel.INFO, "metrics   ", "This JVM does not support : " + e.getMessage()); // WARN
            }
        }
        return objectNames;
    }

    /** @return all remote server need to subscribe to. */
    public Set<ObjectName> getSubscribedObjectNames() {
        return subscribedObjectNames;
    }

    /**
     * Update this {@link MBeanSubscriptionManager} if needed.
     * 
     * @param rs
     *            the {@link MBeanServerProxy} the {@link MBeanSubscriptionInstance}s look for.
     * @param prevObjectNames
     *            is used to determine <b>new</b> mbeans that need to be checked for matching subscriptions.
     * @param curObjectNames
     *            is used to determine if mbeans have been removed
     */
    public void update(MBeanServerProxy rs, Set<ObjectName> prevObjectNames, Set<ObjectName> curObjectNames) {
        if (DebugFlags.debugMetricsJava) {
            logObjectNameChanges(prevObjectNames, curObjectNames);
        }
        // Stale beans are removed first, so a name that comes back in curObjectNames is matched
        // again as new without keeping its old reference.
        removeUnknownBeans(rs.getMBeanServer(), curObjectNames);

        for (ObjectName objectName : curObjectNames) {
            // Only names missing from prevObjectNames are matched; a name present in both sets is
            // never matched again, even when the subscriptions would now match it.
            if (!prevObjectNames.contains(objectName)) {
                for (MBeanSubscription subscription : subscriptions) {
                    ObjectNameQuery objectNameQuery = subscription.getObjectNameQuery();
                    // One ObjectName can match several subscriptions and is added to each of them.
                    if (objectNameQuery.matches(objectName)) {
                        this.addMatchingSubscription(rs, objectName, subscription);
                    }
                }
            }
        }

    }

    /**
     * Removes all {@link MBeanReference}s from this manager if their MBeans have been removed from remote servers.
     * 
     * @param remoteServer
     *            The remote server, we want to remove none existing {@link MBeanReference}s from.
     * @param curObjectNames
     *            The current {@link ObjectName}s that are currently known on the remote server.
     */
    private void removeUnknownBeans(MBeanServer remoteServer, Set<ObjectName> curObjectNames) {
        for (Iterator<List<MBeanSubscriptionInstance>> itList = subscriptionInstanceMap.values().iterator(); itList.hasNext();) {
            List<MBeanSubscriptionInstance> instances = itList.next();

            for (Iterator<MBeanSubscriptionInstance> itInstances = instances.iterator(); itInstances.hasNext();) {
                MBeanSubscriptionInstance instance = itInstances.next();

                for (Iterator<MBeanReference> itMBeans = instance.getMBeans().iterator(); itMBeans.hasNext();) {
                    MBeanReference mBean = itMBeans.next();
                    // only remove mBeans from the current remote server when we don't find their names anymore
                    if (mBean.getBeanServer() == remoteServer && !curObjectNames.contains(mBean.getObjectName())) {
                        itMBeans.remove();
                    }
                }
                // Instances and lists left empty are dropped, so the map never keeps an empty
                // entry after an update.
                if (instance.isEmpty()) {
                    itInstances.remove();
                }
            }
            if (instances.isEmpty()) {
                itList.remove();
            }
        }
    }

    /**
     * Add a newly found match to the {@link #subscriptionInstanceMap}.
     * 
     * @param rs
     *            used to resolve dimension values
     * @param objectName
     *            the mbean that matched the subscription
     * @param matchingSubscription
     *            the matching {@link MBeanSubscription} itself that found a matching MBean
     */
    private void addMatchingSubscription(MBeanServerProxy rs, ObjectName objectName, MBeanSubscription matchingSubscription) {
        if (DebugFlags.debugMetricsJava) {
            Logger.logDebug("metrics   ", Logger.Padding.SUCCESS, "MBean " + objectName + " matches subscription " + matchingSubscription.getObjectNameQuery());
        }

        // Preserve order for matching MBeanSubscriptions
        List<MBeanSubscriptionInstance> msubinsts = subscriptionInstanceMap.get(matchingSubscription);
        if (msubinsts == null) {
            msubinsts = new ArrayList<MBeanSubscriptionInstance>();
            // subscriptionInstanceMap is a LinkedHashMap, so measurements run in the order
            // subscriptions first matched a bean.
            subscriptionInstanceMap.put(matchingSubscription, msubinsts);
        }

        MBeanSubscriptionInstance instance = null;
        List<MBeanSplittingProvider> splittingConfig = matchingSubscription.getSplittingConfig();
        // Without a splitting config, each subscription has a single dimensionless instance that
        // collects all of its matching beans.
        if (splittingConfig == null || splittingConfig.isEmpty()) {
            // try to use the first existing subscription instance
            if (msubinsts.isEmpty()) {
                instance = new MBeanSubscriptionInstance(matchingSubscription, null /* dims */, matchingSubscription.getAttributeSubscriptions(), matchingSubscription
                    .getConstantValueSubscriptions());
                msubinsts.add(instance);
            } else {
                instance = msubinsts.get(0);
            }
        } else {

            List<Dimension> dims = new ArrayList<Dimension>();
            for (MBeanSplittingProvider msplit : splittingConfig) {
                Dimension dim = msplit.getDimension(rs, objectName);
                // Providers that return null are skipped, so the dimension list can be shorter
                // than the splitting config.
                if (dim != null) {
                    dims.add(dim);
                }
            }

            // see if we have some MBeanSubscriptionInstance that matches the given dimensions
            for (MBeanSubscriptionInstance msubinst : msubinsts) {
                if (msubinst.matches(dims)) {
                    instance = msubinst;
                    break;
                }
            }

            // not found, create a new one
            if (instance == null) {
                // limit applied?
                if (msubinsts.size() < AgentOptions.optionMaxDimensionsPerJmxMetricJava) {
                    // no - then use the new instance
                    instance = new MBeanSubscriptionInstance(matchingSubscription, dims.toArray(new Dimension[dims.size()]), //
                        matchingSubscription.getAttributeSubscriptions(), //
                        matchingSubscription.getConstantValueSubscriptions());
                    msubinsts.add(instance);
                } else {
                    // yes - just return
                    return;
                }
            }
        }

        // addMBean can still reject the bean when the instance is at its per-subscription bean
        // limit.
        instance.addMBean(new MBeanReference(rs, objectName));
    }

    /** Private helper class for counting reported and skipped metrics. */
    private static class MetricCounter {
        /** number of current reported metrics */
        int reported;
        /** number of current skipped metrics */
        int skipped;
    }

    /** Small helper class for storing performance stats of metrics. */
    private static class MetricPerformanceStats {
        /** the {@link MBeanAttributeSubscription} to store values for. */
        public final MBeanAttributeSubscription subscription;
        /** duration in nanoseconds */
        public long duration;
        /** CPU time in nanoseconds */
        public long cpuTime;

        /**
         * Create a new {@link MetricPerformanceStats} instance for a given {@link MBeanAttributeSubscription}
         * 
         * @param sub
         *            the {@link MBeanAttributeSubscription} to create a new instance of.
         */
        public MetricPerformanceStats(MBeanAttributeSubscription sub) {
            subscription = sub;
        }
    }

    /**
     * Do measurements based on all registered {@link MBeanSubscriptionInstance}s in {@link #subscriptionInstanceMap}.
     * 
     * @param profiling
     *            whether profiling measurements should be taken
     * @return all measurements
     */
    public List<PluginMeasurement> performMeasurements(final boolean profiling) {

        if (DebugFlags.debugMetricsJava && profiling) {
            Logger.logDebug("metrics   ", Logger.Padding.INFO, "Profiling JMX metrics");
        }

        Map<String, MetricPerformanceStats> profilingData = new HashMap<String, MetricPerformanceStats>();
        ThreadMXBean threadMXBean = null;
        if (profiling) {
            threadMXBean = ManagementFactory.getThreadMXBean();
        }

        List<PluginMeasurement> res = new ArrayList<PluginMeasurement>();
        boolean isInstanceMapCleanupRequired = false; // optimization to cleanup map only on error
        Map<String, MetricCounter> metricCountPerPlugin = new HashMap<String, MetricCounter>();
        boolean hasSkippedMetrics = false;

        // iterate through all (plugin) subscriptions and get the current values (if remote MBeans are available)
        for (List<MBeanSubscriptionInstance> instances : subscriptionInstanceMap.values()) {
            for (MBeanSubscriptionInstance instance : instances) {
                List<MBeanAttributeSubscriptionInstance> attributes = instance.getAttributes();
                for (MBeanAttributeSubscriptionInstance attInst : attributes) {
                    // Attribute instances are reset before reading, so values from a previous
                    // round are not reported again.
                    attInst.initForNewMeasurment();
                }
                for (Iterator<MBeanReference> it = instance.getMBeans().iterator(); it.hasNext();) {
                    MBeanReference mBean = it.next();
                    try {

                        long start = 0;
                        if (DebugFlags.debugMetricsTimingJava || DebugFlags.debugMetricsVerboseJava) {
                            start = System.nanoTime();
                        }

                        // get all attributes which needs to be measured
                        List<MBeanAttributeSubscriptionInstance> toFill = new ArrayList<MBeanAttributeSubscriptionInstance>();
                        for (MBeanAttributeSubscriptionInstance asub : instance.getAttributes()) {
                            // Enabled flags are checked for each bean, so a subscription that
                            // profiling disabled in a previous round is not read here.
                            if (asub.getSubscription().isEnabled()) {
                                toFill.add(asub);
                            }
                        }

                        // no attributes to fill?
                        if (toFill.isEmpty()) {
                            continue; // continue with the next MBean
                        }

                        // profiling - capture metrics one by one
                        if (profiling) {
                            // In profiling mode each attribute is read separately so its time can
                            // be measured on its own; this costs more calls than one batch read.
                            for (MBeanAttributeSubscriptionInstance asub : toFill) {
                                // get start cpu and start time
                                long cpuStart1 = threadMXBean.getCurrentThreadCpuTime();
                                long start11 = System.nanoTime();

                                // actual fill up values
                                MBeanAttributeReader.read(mBean, Collections.singletonList(asub));

                                String key = asub.getTimeseriesKey();
                                // must use the time series id here, otherwise there's a problem if multiple plugin measures
                                // the same attribute name
                                MetricPerformanceStats ps = profilingData.get(key);
                                if (ps == null) {
                                    ps = new MetricPerformanceStats(asub.getSubscription());
                                    profilingData.put(key, ps);
                                }
                                long duration1 = System.nanoTime() - start11;
                                long cpuDuration1 = threadMXBean.getCurrentThreadCpuTime() - cpuStart1;

                                ps.duration += duration1;
                                ps.cpuTime += cpuDuration1;
                            }
                            // The profiling path already read all values, so the batch read below
                            // is skipped.
                            continue;
                        }

                        // fill up values
                        MBeanAttributeReader.read(mBean, toFill);

                        if (DebugFlags.debugMetricsTimingJava || DebugFlags.debugMetricsVerboseJava) {
                            long duration = (System.nanoTime() - start);
                            if (duration > DebugFlags.debugMinMetricCapturingDurationJava) {
                                Logger.logDebug("metrics   ", Logger.Padding.INFO, "Capturing " + mBean.getName() + " [" + formatAttributes(toFill) + "] took "
                                    + duration / 1000 + " us");
                            }
                        }

                    } catch (InstanceNotFoundException e) { // silently ignore this case, due to concurrency it could happen that we found
                        // some names
                        it.remove();
                        isInstanceMapCleanupRequired = true;
                    }
                }

                // add metrics from this subscription to result list
                for (MBeanAttributeSubscriptionInstance attributeInstance : attributes) {
                    // Unavailable attributes do not count against the plugin limit.
                    if (attributeInstance.isAvailable()) { // ignore non-available attributes
                        if (tryAddMetric(metricCountPerPlugin, attributeInstance.getPluginId())) {
                            res.add(attributeInstance);
                        } else {
                            hasSkippedMetrics = true;
                        }
                    }
                }

                // add constant values to the list of measured metrics
                List<MBeanConstantValueSubscriptionInstance> constantValues = instance.getConstantValues();
                for (MBeanConstantValueSubscriptionInstance constValInstance : constantValues) {
                    // Constant values are added once per instance, even when no bean could be
                    // read, and they count against the same per-plugin limit as attributes.
                    if (tryAddMetric(metricCountPerPlugin, constValInstance.getPluginId())) {
                        res.add(constValInstance);
                    } else {
                        hasSkippedMetrics = true;
                    }
                }
            }
        }
        if (isInstanceMapCleanupRequired) {
            isInstanceMapCleanupRequired = false;
            cleanup();
        }

        if (hasSkippedMetrics) {
            for (Map.Entry<String, MetricCounter> counter : metricCountPerPlugin.entrySet()) {
                int skipped = counter.getValue().skipped;
                if (skipped > 0) {
                    String plugin = counter.getKey();
                    // log limit warning only once per plugin
                    if (sLoggedLimitWarningForPlugin.add(plugin)) {
                        Logger.logInfo("metrics   ", skipped + " metrics were skipped for plugin " + plugin + " after reaching max number of metrics");
                    }
                }
            }
        }

        if (profiling) {
            // handle profiling metrics
            List<MetricPerformanceStats> perfStatsSorted = new ArrayList<MetricPerformanceStats>(profilingData.values());
            // Sorting in descending order means the debug log lists the slowest metrics first; the
            // limit check below does not depend on the order.
            Collections.sort(perfStatsSorted, new Comparator<MetricPerformanceStats>() {
                public int compare(MetricPerformanceStats o1, MetricPerformanceStats o2) {
                    // sort descending by duration
                    if (o1.duration < o2.duration) {
                        return 1;
                    }
                    if (o1.duration > o2.duration) {
                        return -1;
                    }
                    return 0;
                }
            });
            // now apply limits
            for (MetricPerformanceStats stats : perfStatsSorted) {

                if (DebugFlags.debugMetricsVerboseJava || DebugFlags.debugMetricsProfilingJava) {
                    // only warn for big samples
                    if (stats.duration > 100000000) {
                        Logger.logDebug("metrics   ", Logger.Padding.INFO, "  " + stats.subscription.getTimeseriesKey() + " took " + stats.duration / 1000000 + " ms and consumed " + stats.cpuTime / 1000000 + " ms CPU time");
                    }
                }

                // The limits are set in milliseconds and the stats are in nanoseconds; for
                // example, 50 ms becomes 50,000,000 ns. The multiplication uses long to avoid int
                // overflow.
                if (stats.duration > AgentOptions.optionMaxDurationMillisPerJmxMetricJava * 1000L * 1000L || stats.cpuTime > AgentOptions.optionMaxCpuTimeMillisPerJmxMetricJava * 1000L * 1000L) {
                    stats.subscription.markSlow(stats.duration, stats.cpuTime);
                    // check if now disabled
                    if (!stats.subscription.isEnabled()) {
                        List<MBeanAttributeSubscription.Timing> timings = stats.subscription.getSlowTimings();
                        Logger.logInfo("metrics   ", "Disabled slow JMX metric " + stats.subscription.getTimeseriesKey() + " (" + formatTimings(timings) + ")");
                    }
                } else {
                    stats.subscription.markFast();
                }
            }
        }

        return res;
    }

    /**
     * Evaluate whether a single metric can be reported.
     * 
     * @param metricCountPerPlugin
     *            The {@link Map} that counts reported and skipped metrics per plugin.
     * @param pluginId
     *            The current plugin id.
     * @return <code>True</code> if the metric can be reported, <code>false</code> if the maximum number of metrics has been reached for the plugin.
     */
    private static boolean tryAddMetric(Map<String, MetricCounter> metricCountPerPlugin, String pluginId) {
        MetricCounter counter = metricCountPerPlugin.get(pluginId);
        if (counter == null) {
            counter = new MetricCounter();
            metricCountPerPlugin.put(pluginId, counter);
        }
        // The counters are new for each performMeasurements call, so the limit applies per
        // measurement round; with a limit of 100, the 101st metric of a plugin is skipped.
        if (counter.reported < AgentOptions.optionMaxMetricsPerPluginJava) {
            counter.reported++;
            return true;
        }
        // ignore metric and track skipped statistics
        counter.skipped++;
        return false;
    }

    /**
     * Format list of {@link Timing}s in human readable format.
     * 
     * @param timings
     *            {@link List} of {@link Timing}s
     * @return Human readable text representation
     */
    private String formatTimings(List<MBeanAttributeSubscription.Timing> timings) {
        StringBuilder sb = new StringBuilder();
        sb.append("duration: [");
        String sep = "";
        for (MBeanAttributeSubscription.Timing timing : timings) {
            sb.append(sep);
            sep = ", ";
            // Integer division cuts off the rest: 1,999,999 ns shows as 1 ms.
            sb.append(timing.duration / 1000000); // convert to millis
        }
        sb.append("], cpu: [");
        sep = "";
        for (MBeanAttributeSubscription.Timing timing : timings) {
            sb.append(sep);
            sep = ", ";
            sb.append(timing.cpu / 1000000); // convert to millis
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Format the attribute names of a list of {@link MBeanAttributeSubscriptionInstance}s as comma separated text.
     * 
     * @param toFill
     *            the attribute instances to format
     * @return comma separated attribute names
     */
    private String formatAttributes(List<MBeanAttributeSubscriptionInstance> toFill) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (MBeanAttributeSubscriptionInstance inst : toFill) {
            sb.append(sep).append(inst.getAttributeName());
            sep = ", ";
        }
        return sb.toString();
    }

    /**
     * cleanup subscription instance map and remove all empty instances.
     */
    private void cleanup() {
        for (Iterator<List<MBeanSubscriptionInstance>> itList = subscriptionInstanceMap.values().iterator(); itList.hasNext();) {
            List<MBeanSubscriptionInstance> instances = itList.next();

            for (Iterator<MBeanSubscriptionInstance> itInstances = instances.iterator(); itInstances.hasNext();) {
                MBeanSubscriptionInstance instance = itInstances.next();
                if (instance.isEmpty()) {
                    itInstances.remove();
                }
            }
            if (instances.isEmpty()) {
                itList.remove();
            }
        }
    }

    /**
     * Log which {@link ObjectName}s have been added/removed in the current update cycle.
     * 
     * @param prevObjectNames
     *            The previous list of {@link ObjectName}s.
     * @param curObjectNames
     *            The current list of {@link ObjectName}s.
     */
    private static void logObjectNameChanges(Set<ObjectName> prevObjectNames, Set<ObjectName> curObjectNames) {
        Set<ObjectName> addedObjectNames = new LinkedHashSet<ObjectName>(curObjectNames);
        addedObjectNames.removeAll(prevObjectNames);

        Set<ObjectName> removedObjectNames = new LinkedHashSet<ObjectName>(prevObjectNames);
        removedObjectNames.removeAll(curObjectNames);

        printObjectNames("Added MBean", addedObjectNames);
        printObjectNames("Removed MBean", removedObjectNames);
    }

    /**
     * Simple helper to log list of object names with a certain prefix.
     * 
     * @param msg
     *            The prefix to add before a single {@link ObjectName} is logged.
     * @param objectNames
     *            The {@link ObjectName}s to log.
     */
    private static void printObjectNames(String msg, Set<ObjectName> objectNames) {
        if (objectNames.isEmpty()) {
            return;
        }
        List<ObjectName> sortedObjectNames = new ArrayList<ObjectName>(objectNames);
        Collections.sort(sortedObjectNames, new Comparator<ObjectName>() {
            public int compare(ObjectName o1, ObjectName o2) {
                // Names are sorted by their string form, so the debug output is stable no matter
                // the hash order.
                return o1.toString().compareTo(o2.toString());
            }
        });
        for (ObjectName objectName : sortedObjectNames) {
            Logger.logDebug("metrics   ", Logger.Padding.INFO, "" + msg + " " + objectName);
        }
    }
}
