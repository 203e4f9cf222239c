/*
 * Finds the PMI stats modules that match the configured subscriptions, enables the statistics
 * those subscriptions need on them, and on each capture reads the values into measurement objects.
 * The module register and unregister callbacks only record paths in a change tracker, and capture
 * applies what they recorded. The first capture lists every module instead, and later captures
 * apply only the recorded changes. Matching modules are kept in a map plus a parallel ordered
 * list, whose order defines the descriptor array passed to getStatsArray, so each returned stats
 * entry indexes back to its module. Each subscription gets one instance per distinct dimension
 * set, and each of those gets one statistic instance per statistic subscription; together these
 * statistic instances are the returned measurement list.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.metrics.MetricsSensor;
import com.dynatrace.agent.measures.MetricsProviderUtil;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.PluginMeasurement;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PmiMetricsManager {
  
  //Set of all PmiSubscriptions we are interested in
  private final List<PmiSubscription> subscriptions = new ArrayList<PmiSubscription>();
  
  /**
   * Every registry call goes through this helper: module paths, stat descriptors, stats objects,
   * statistic ids and instrumentation levels.
   */
  private final PmiHelper pmiHelper;
  /**
   * Callbacks only add paths here, and captureInternal is the only place that drains it, so
   * watched-module state changes only inside capture.
   */
  private final PmiModuleChangeTracker moduleChangeTracker = new PmiModuleChangeTracker();
  
  //If our current data is outdated, we need to re-query for all possible modules and enable new statistics
  private boolean isListingOfAllModulesRequired; 
  
  //Contains all modules that match one or more PmiSubscriptions
  private final Map<PmiModulePath, PmiWatchedModule> watchedModulesMap = new LinkedHashMap<PmiModulePath, PmiWatchedModule>();
  /**
   * Holds the same modules as watchedModulesMap, in insertion order. A module's position here must
   * equal its index in the descriptor array and in the stats array returned for that array.
   */
  private final List<PmiWatchedModule> watchedModules = new ArrayList<PmiWatchedModule>();
  
  /**
   * Built from watchedModules and set to null whenever a module is added or removed, so the next
   * capture rebuilds it in the current order.
   */
  private Object cachedStatDescriptors[]; //Used for PmiHelper.getStatsArray

  /**
   * Flat list of every statistic instance across all subscription instances. It is returned as the
   * capture result, so removing an entry drops that measurement.
   */
  private final List<PmiStatisticSubscriptionInstance> allStatisticSubscriptionInstances = new ArrayList<PmiStatisticSubscriptionInstance>();
  /**
   * Maps each subscription to its instances, each with a distinct dimension array; an entry is
   * removed once its list becomes empty.
   */
  private final Map<PmiSubscription, List<PmiSubscriptionInstance>> subscriptionInstanceMap = new HashMap<PmiSubscription, List<PmiSubscriptionInstance>>();
  
  public PmiMetricsManager(PmiHelper pmiHelper, List<PmiSubscription> subscriptions) {
    this.pmiHelper = pmiHelper;
    this.subscriptions.addAll(subscriptions);
    // Forces the first capture to list every module instead of relying on callbacks.
    this.isListingOfAllModulesRequired = true;
  }
  
  /**
   * Records a newly registered PMI stats module.
   * 
   * @param module The PMI stats module that has been registered.
   */
  public void registerPmiModule(final Object module) throws Exception {
    final String[] path = pmiHelper.getPathFromModule(module);
    if (DebugFlags.debugPmiJava) {
      Logger.logDebug("pmi       ", "registerPmiModule " + Arrays.toString(path));
    }
    
    // The path is only recorded here; watched modules are updated later, when capture drains the
    // tracker.
    moduleChangeTracker.registerPmiModule(path);
  }

  /**
   * Records a PMI stats module that has been unregistered.
   * 
   * @param module The PMI stats module that has been unregistered.
   */
  public void unregisterPmiModule(final Object module) throws Exception {
    final String[] path = pmiHelper.getPathFromModule(module);
    if (DebugFlags.debugPmiJava) {
      Logger.logDebug("pmi       ", "unregisterPmiModule " + Arrays.toString(path));
    }
    
    moduleChangeTracker.unregisterPmiModule(path);
  }

  /**
   * Collects the measurements for all subscriptions and dimensions
   * 
   * @return A List<PluginMeasurement> of all PMI measurements, or null on an internal error
   */
  public List<PluginMeasurement> capture() {
    // Any Throwable from the capture is logged and turns into a null result instead of
    // propagating.
    try {
      if (DebugFlags.debugPmiVerboseJava) {
        Logger.logDebug("pmi       ", "PmiMetricsManager.capture");
      }
      boolean isDebugOutputEnabled = DebugFlags.debugPmiVerboseJava;
      
      // The thread bean and start values are read only when verbose debugging is on; otherwise
      // they stay null and zero and are never used.
      ThreadMXBean threadBean = null;
      long startCpu = 0;
      long startTime = 0;
      if (isDebugOutputEnabled) {
        threadBean = ManagementFactory.getThreadMXBean(); 
        startCpu = threadBean.getCurrentThreadCpuTime();
        startTime = System.nanoTime();
      }
      
      final List<PluginMeasurement> result = captureInternal();
      
      if (isDebugOutputEnabled) {
        // Dividing nanosecond differences by 1000 gives microseconds, e.g. 2,500,000 ns becomes
        // 2500 us.
        final long endTime = (System.nanoTime() - startTime) / 1000;
        final long endCpu = (threadBean.getCurrentThreadCpuTime() - startCpu) / 1000;
        
        // A failure while logging the metrics is caught here, so the captured result is still
        // returned.
        try {
          MetricsProviderUtil.logCapturedMetrics(result, "pmi       ");
        } catch (Throwable t) {
          Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "metrics   ", "Internal error while logging PMI metrics", t);
        }
        Logger.logDebug("pmi       ", Logger.Padding.INFO, "Took " + endTime + " us and consumed " + endCpu + " us cpu time");
        Logger.logDebug("pmi       ", "");
      }
      
      // This is the manager's own statistic instance list, cast rather than copied.
      return result;
    } catch (Throwable th) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal exception in PmiMetricsProvider.capture", th);
    }
    return null;
  }
  
  /**
   * Brings the watched-module set up to date, fetches stats for all watched modules in one
   * getStatsArray call, then books each value found into its statistic instance.
   */
  private List<PluginMeasurement> captureInternal() throws Exception {
    if (isListingOfAllModulesRequired) {
      // The flag is cleared before listing, so an exception later in this branch leads to the
      // incremental path on the next capture, not a second listing.
      isListingOfAllModulesRequired = false;
      
      //Ignore current state of module change tracker
      moduleChangeTracker.getAndResetModuleChange();
      
      // Pending tracker changes were discarded just above because this listing covers every module
      // present now.
      final Object[] statDescriptors = pmiHelper.listAllStatMembers();
      if (DebugFlags.debugPmiJava) {
        Logger.logDebug("pmi       ", Logger.Padding.INFO, "listAllStatMembers returned " + statDescriptors.length + " modules");
      }
      for (final Object statDescriptor : statDescriptors) {
        if (statDescriptor != null) {
          final PmiModulePath modulePath = new PmiModulePath(pmiHelper.getPathFromDescriptor(statDescriptor));
          // checkAddedModule ignores modules that are already watched and modules that match no
          // subscription.
          checkAddedModule(modulePath);
        }
      }

    } else {
      // Null means no module was registered or unregistered since the last drain.
      final PmiModuleChangeTracker.ModuleChange moduleChange = moduleChangeTracker.getAndResetModuleChange();
      if (moduleChange != null) {
        updateState(moduleChange);
      }
    }
    
    final Object[] statDescriptorsToQuery = getStatDescriptorsToQuery();
    // The result is read by index against watchedModules, which relies on the descriptor array
    // having been built from that list in the same order.
    final Object[] statsArray = pmiHelper.getStatsArray(statDescriptorsToQuery);
    
    // Every statistic instance is prepared for a new round before any value is booked, including
    // those whose module returns no stats.
    for (final PmiStatisticSubscriptionInstance x : allStatisticSubscriptionInstances) {
      x.initForNewMeasurment();
    }
    
    for (int i = 0; i < statsArray.length; i++) {
      final Object stats = statsArray[i];
      // A null entry means no stats came back for that module, so its statistic instances get no
      // value this round.
      if (stats != null) {
        final PmiWatchedModule watchedModule = watchedModules.get(i);
        performMeasurements(watchedModule, stats);
      }
    }
    
    //The statistic subscription instances are the measurements themselves
    return (List<PluginMeasurement>) (List<?>) allStatisticSubscriptionInstances;
  }
  
  /**
   * Registered paths are matched the same way as listed ones. Unregistered paths are dropped from
   * both module collections and from every subscription instance that matched them.
   */
  private void updateState(final PmiModuleChangeTracker.ModuleChange moduleChange) throws Exception {
    if (moduleChange.registered != null) {
      for (final PmiModulePath module : moduleChange.registered) {
        checkAddedModule(module);
      }
    }
    if (moduleChange.unregistered != null) {
      for (final PmiModulePath module : moduleChange.unregistered) {
        final PmiWatchedModule watchedModule = watchedModulesMap.remove(module);
        // When the path was never watched, the map gives null and remove returns false, so unknown
        // or unmatched paths change nothing.
        final boolean wasRemoved = watchedModules.remove(watchedModule);
        
        if (wasRemoved) {
          // The descriptor array no longer lines up with watchedModules and must be rebuilt.
          cachedStatDescriptors = null;
          for (final PmiSubscriptionInstance subscriptionInstance : watchedModule.getSubscriptionInstances()) {
            subscriptionInstance.removeMatchedModules(module);
            // A subscription instance shared by several modules stays until its last matched
            // module is gone. Then its statistics leave the result list and the instance leaves
            // subscriptionInstanceMap.
            if (subscriptionInstance.getNumMatchedModules() == 0) {
              allStatisticSubscriptionInstances.removeAll(subscriptionInstance.getStatisticSubscriptionInstances());
              
              final PmiSubscription subscription = subscriptionInstance.getSubscription();
              final List<PmiSubscriptionInstance> list = subscriptionInstanceMap.get(subscription);
              list.remove(subscriptionInstance);
              if (list.isEmpty()) {
                subscriptionInstanceMap.remove(subscription);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Each subscription instance attached to this module reads each of its statistics from the
   * module's stats object. A value is booked only when both the statistic and its value are
   * non-null.
   */
  private void performMeasurements(final PmiWatchedModule watchedModule, final Object stats) throws Exception {
    for (final PmiSubscriptionInstance subscriptionInstance : watchedModule.getSubscriptionInstances()) {
      for (final PmiStatisticSubscriptionInstance statisticSubscriptionInstance : subscriptionInstance.getStatisticSubscriptionInstances()) {
        final PmiStatisticSubscription statisticSubscription = statisticSubscriptionInstance.getStatisticSubscription();
        
        final Object statistic = getStatistic(watchedModule, stats, statisticSubscription);
        if (DebugFlags.debugPmiVerboseJava && (statistic == null)) {
          Logger.logDebug("pmi       ", Logger.Padding.INFO, "Did not find statistic " + statisticSubscription.getStatisticName());
        }
        
        if (statistic != null) {
          try {
            final Number value = pmiHelper.getValue(statistic, statisticSubscription.getStatisticValue());
            if (value != null) {
              statisticSubscriptionInstance.bookValue(value);
            }
          } catch (Exception e) {
            if (DebugFlags.debugPmiVerboseJava) {
              Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "pmi       ", "Error while fetching statistic " + statisticSubscription.getStatisticName(), e);
            }
          }
        }
      }
    }
  }
  
  /**
   * Looks the statistic up by name until an id is known. When the name lookup yields nothing, it
   * resolves the id and stores it on the statistic subscription, which every instance of that
   * subscription shares, and later calls fetch by that id. An id of -1 gives null.
   */
  private Object getStatistic(final PmiWatchedModule watchedModule, final Object stats, final PmiStatisticSubscription statisticSubscription) throws Exception {
    if (!statisticSubscription.hasStatisticId()) {
      final String statisticName = statisticSubscription.getStatisticName();
      try {
        final Object statistic = pmiHelper.getStatisticByNameFromStats(stats, statisticName);
        if (statistic != null) {
          // A hit by name returns at once and stores no id, so the next capture looks it up by
          // name again.
          return statistic;
        }
      } catch (Exception e) {
        // A failed name lookup is logged, and the code falls through to the id lookup.
        MetricsSensor.get().logException(Logger.LogLevel.WARNING, "PmiHelper::getStatisticByNameFromStats threw exception for statistic '"+statisticName+"' of "+watchedModule.getKey(), e);
      }
      try {
        final int statisticId = PmiHelper.getStatisticId(pmiHelper, watchedModule.getKey().getPath(), stats, statisticName);
        statisticSubscription.setStatisticId(statisticId);
      } catch (Exception e) {
        MetricsSensor.get().logException(Logger.LogLevel.WARNING, "PmiHelper::getStatisticId threw exception for statistic '"+statisticName+"' of "+watchedModule.getKey(), e);
      }
    }
    final int statisticId = statisticSubscription.getStatisticId();
    if (statisticId == -1) {
      return null;
    }
    return pmiHelper.getStatisticByIdFromStats(stats, statisticId);
  }
  
  /**
   * Builds the descriptor array lazily from watchedModules, slot for slot; e.g. with modules A
   * then B, slot 0 holds A's descriptor and slot 1 holds B's.
   */
  private Object[] getStatDescriptorsToQuery() throws Exception {
    if (cachedStatDescriptors == null) {
      cachedStatDescriptors = pmiHelper.createStatDescriptorArray(watchedModules.size());
      int i = 0;
      for (final PmiWatchedModule watchedModule : watchedModules) {
        cachedStatDescriptors[i] = watchedModule.getStatDescriptor();
        i++;
      }
    }
    return cachedStatDescriptors;
  }
  
  /**
   * A new path matching at least one subscription first has the statistics those subscriptions
   * name enabled. It then gets a stat descriptor and is appended to both module collections. Paths
   * that are already watched or match nothing change no state.
   */
  private void checkAddedModule(final PmiModulePath module) throws Exception {
    if (!watchedModulesMap.containsKey(module)) {
      final List<PmiSubscriptionInstance> subscriptionInstances = checkSubscription(module);
      if (subscriptionInstances != null) {
        // A set, so a statistic named by several matching subscriptions is enabled only once.
        final Set<String> requiredStatistics = new HashSet<String>();
        for (final PmiSubscriptionInstance subscriptionInstance : subscriptionInstances) {
          for (final PmiStatisticSubscriptionInstance statisticSubscriptionInstance : subscriptionInstance.getStatisticSubscriptionInstances()) {
            final PmiStatisticSubscription statisticSubscription = statisticSubscriptionInstance.getStatisticSubscription();
            final String statisticName = statisticSubscription.getStatisticName();
            requiredStatistics.add(statisticName);
          }
        }
        // The set is empty when the matching subscriptions name no statistics; instrumentation is
        // then left as it is.
        if (!requiredStatistics.isEmpty()) {
          enableStatistics(module.getPath(), requiredStatistics);
        }
        
        final Object statDescriptor = pmiHelper.createStatDescriptor(module.getPath());
        final PmiWatchedModule watchedModule = new PmiWatchedModule(module, statDescriptor, subscriptionInstances);
        watchedModulesMap.put(module, watchedModule);
        watchedModules.add(watchedModule);
        // A new module invalidates the cached descriptor array.
        cachedStatDescriptors = null;
      }
    }
  }
  
  /*
   * For a given path in the PMI module tree, check if this module matches any
   * of our subscriptions
   */
  private List<PmiSubscriptionInstance> checkSubscription(final PmiModulePath module) {
    // Stays null when nothing matches, which tells checkAddedModule to skip the module.
    List<PmiSubscriptionInstance> res = null;
    for (final PmiSubscription subscription : subscriptions) {
      if (subscription.matches(module)) {
        if (DebugFlags.debugPmiVerboseJava) {
          Logger.logDebug("pmi       ", Logger.Padding.INFO, "Module " + Arrays.toString(module.getPath()) + " matches subscription " + Arrays.toString(subscription.getModulePathQuery().getPathPattern()));
        }
        // Modules with equal dimensions share one instance, so their values are booked into the
        // same statistic instances.
        final PmiSubscriptionInstance subscriptionInstance = getOrCreateSubscriptionInstance(subscription, module);
        subscriptionInstance.addMatchedModules(module);
        
        if (res == null) {
          res = new ArrayList<PmiSubscriptionInstance>();
        }
        res.add(subscriptionInstance);
      }
    }
    return res;
  }
  
  /**
   * Reuses the subscription's instance whose dimension array equals this module's element by
   * element, compared with Arrays.equals. Otherwise it creates a new instance and registers one
   * statistic instance per statistic subscription, both in that instance and in the flat result
   * list.
   */
  private PmiSubscriptionInstance getOrCreateSubscriptionInstance(final PmiSubscription subscription, final PmiModulePath module) {
    final Dimension[] dimensions = subscription.getDimensions(module);
    List<PmiSubscriptionInstance> existingSubscriptionInstances = subscriptionInstanceMap.get(subscription);
    if (existingSubscriptionInstances != null) {
      for (final PmiSubscriptionInstance existingSubscriptionInstance : existingSubscriptionInstances) {
        if (Arrays.equals(existingSubscriptionInstance.getDimensions(), dimensions)) {
          return existingSubscriptionInstance;
        }
      }
    } else {
      existingSubscriptionInstances = new ArrayList<PmiSubscriptionInstance>();
      // The list is created on the subscription's first match.
      subscriptionInstanceMap.put(subscription, existingSubscriptionInstances);
    }
    if (DebugFlags.debugPmiVerboseJava) {
      Logger.logDebug("pmi       ", Logger.Padding.INFO, "Creating new PmiSubscriptionInstance with dimensions " + Arrays.toString(dimensions));
    }

    /*
     * no subscription instance with these dimensions exists yet - create it,
     * add it to its list and register its statistic instances
     */
    final PmiSubscriptionInstance subscriptionInstance = new PmiSubscriptionInstance(subscription, subscription.getDimensions(module));
    final List<PmiStatisticSubscriptionInstance> subscriptionInstanceStatistics = subscriptionInstance.getStatisticSubscriptionInstances();
    existingSubscriptionInstances.add(subscriptionInstance);
    for (final PmiStatisticSubscription statisticSubscription : subscription.getStatisticSubscriptions()) {
      final PmiStatisticSubscriptionInstance statisticSubscriptionInstance = new PmiStatisticSubscriptionInstance(subscriptionInstance, statisticSubscription);
      subscriptionInstanceStatistics.add(statisticSubscriptionInstance);
      allStatisticSubscriptionInstances.add(statisticSubscriptionInstance);
    }
    
    return subscriptionInstance;
  }
  
  /**
   * Resolves each required statistic name to an id on a new stats object for the module and drops
   * names that resolve to -1. The remaining ids are passed on to be merged into the module's
   * enabled set.
   */
  private void enableStatistics(final String[] modulePath, final Set<String> requiredStatistics) throws Exception {
    final Object stats = pmiHelper.getStatsObject(pmiHelper.createStatDescriptor(modulePath));
    final List<Integer> statisticIds = new ArrayList<Integer>();
    for (final String requiredStatistic : requiredStatistics) {
      final int id = PmiHelper.getStatisticId(pmiHelper, modulePath, stats, requiredStatistic);
      if (id != -1) {
        statisticIds.add(id);
      }
    }
    
    final int[] enabled = new int[statisticIds.size()];
    int i = 0;
    for (final Integer statisticId : statisticIds) {
      enabled[i++] = statisticId;
    }
    // An empty id array is passed on as well; it adds nothing because no id can be missing.
    enableStatistics(modulePath, enabled);
  }
  
  /**
   * For each instrumentation level spec of the module, adds the wanted ids that spec lacks and
   * writes the merged set back; a null spec array leaves everything unchanged. Example: enabled
   * [1, 4] and wanted [4, 7] give [1, 4, 7].
   */
  private void enableStatistics(final String[] modulePath, final int[] shouldBeEnabled) throws Exception {
    final Object statLevelSpecs[] = pmiHelper.getInstrumentationLevel(modulePath);
    if (statLevelSpecs == null) {
      return;
    }

    int statisticsToAdd[] = null;

    for (final Object statLevelSpec: statLevelSpecs) {
      int[] isEnabled = pmiHelper.getEnabledFromStatLevelSpec(statLevelSpec);
      
      int numStatisticsToAdd = 0;
      //Check if our statisticsToEnable are really currently enabled
      for (int i = 0; i < shouldBeEnabled.length; i++) {
        boolean found = false;
        for (int j = 0; j < isEnabled.length; j++) {
          if (shouldBeEnabled[i] == isEnabled[j]) {
            found = true;
            break;
          }
        }
        
        if (!found) {
          if (statisticsToAdd == null) {
            // Sized for the worst case, in which every wanted id is missing.
            statisticsToAdd = new int[shouldBeEnabled.length];
          }
          statisticsToAdd[numStatisticsToAdd] = shouldBeEnabled[i];
          numStatisticsToAdd++;
        }
      }
      
      // Existing ids keep their order, and the missing ones are appended after them.
      if (numStatisticsToAdd > 0) {
        //enable all statistics
        final int newEnabled[] = new int[isEnabled.length + numStatisticsToAdd];
      
        System.arraycopy(isEnabled, 0, newEnabled, 0, isEnabled.length);
        System.arraycopy(statisticsToAdd, 0, newEnabled, isEnabled.length, numStatisticsToAdd);
      
        if (DebugFlags.debugPmiJava) {
          Logger.logDebug("pmi       ", Logger.Padding.INFO, "Module " + Arrays.toString(modulePath) + " has statistics " + Arrays.toString(isEnabled) + " enabled. Changing that to " + Arrays.toString(newEnabled));
        }
      
        // Reached only when at least one id was missing, so a spec that already has every wanted
        // id causes no write.
        pmiHelper.setInstrumentationLevel(modulePath, newEnabled);
      }
    }
  }

}
