/*
 * Holds one static PmiMetricsManager and builds it once both the PMI registry helper and the
 * subscription list are known, whichever of the two arrives first. Module callbacks and capture
 * calls do nothing until that manager exists. Capture also waits a fixed minute after the registry
 * was registered. It then adds the manager's measurements whose value is not NaN to the caller's
 * list, with a context class loader adjustment held open around the call.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.metrics.MetricsSensor;
import com.dynatrace.agent.measures.core.PluginMeasurement;

import java.util.List;

public final class PmiMetricsProvider {
  
  /**
   * 60 * 1000 ms is one minute, counted from registerPmiRegistry.
   */
  private static final long PMI_MIN_WAIT_AFTER_INIT = 60*1000;
  
  /**
   * Guards reading and setting pmiHelper and subscriptions together, so whichever of the two calls
   * comes second sees the other's value and creates the manager.
   */
  private static final Object managerLock = new Object();
  private static volatile PmiHelper pmiHelper;
  private static volatile List<PmiSubscription> subscriptions;
  
  private static PmiMetricsManager manager;
  
  private static long timestampPmiRegistryInitialization;
  
  /**
   * If the helper is not known yet, the list is kept for registerPmiRegistry; otherwise a manager
   * is built from it at once, outside the lock.
   */
  public static void setSubscription(final List<PmiSubscription> subscriptions) {
    boolean hasToCreateManager = false;
    synchronized (managerLock) {
      if (pmiHelper == null) {
        // Registry not known yet, keep subscriptions until registerPmiRegistry(...) is called
        PmiMetricsProvider.subscriptions = subscriptions;
      } else {
        // Now really set subscriptions and create manager
        hasToCreateManager = true;
      }
    }
    if (hasToCreateManager) {
      manager = new PmiMetricsManager(pmiHelper, subscriptions);
    }
  }
  
  public static PmiHelper getPmiHelper() {
    return pmiHelper;
  }

  /**
   * Creates the helper before taking the lock; if subscriptions were already stored, the manager
   * is built from them.
   */
  public static void registerPmiRegistry(final Class<?> classPmiRegistry) throws Exception {
    final PmiHelper localPmiHelper = new PmiHelper(classPmiRegistry);
    boolean hasToCreateManager = false;
    synchronized (managerLock) {
      if (subscriptions != null) {
        hasToCreateManager = true;
      }
      pmiHelper = localPmiHelper;
    }
    if (hasToCreateManager)
      manager = new PmiMetricsManager(pmiHelper, subscriptions);
    // Set last; capture does nothing while this is still zero.
    timestampPmiRegistryInitialization = System.currentTimeMillis();
  }
  
  /**
   * Passes a newly registered PMI stats module to the manager.
   * 
   * @param module The PMI stats module that has been registered.
   */
  public static void registerPmiModule(final Object module) throws Exception {
    if (module == null) {
      return;
    }
    
    if (manager == null) {
      if (DebugFlags.debugPmiJava) {
        Logger.logDebug("pmi       ", "registerPmiModule: Skipping module because manager is null");
      }
      return;
    }
    
    manager.registerPmiModule(module);
  }

  /**
   * Passes an unregistered PMI stats module to the manager.
   * 
   * @param module The PMI stats module that has been unregistered.
   */
  public static void unregisterPmiModule(final Object module) throws Exception {
    if (module == null) {
      return;
    }
    
    if (manager == null) {
      if (DebugFlags.debugPmiJava) {
        Logger.logDebug("pmi       ", "unregisterPmiModule: Skipping module because manager is null");
      }
      return;
    }
    
    manager.unregisterPmiModule(module);
  }

  /**
   * Collects the measurements for all subscriptions and dimensions.
   */
  public static void capture(final List<PluginMeasurement> measurements) {
    if (DebugFlags.debugDisablePmiJava) {
      return;
    }
    
    // Zero means registerPmiRegistry has not completed.
    if (timestampPmiRegistryInitialization == 0) {
      return;
    }
    
    // Example: with the registry registered at time t, a capture at t + 30 s is skipped and one at
    // t + 60 s proceeds, unless the debug flag turns off the wait.
    if ((System.currentTimeMillis() - timestampPmiRegistryInitialization < PMI_MIN_WAIT_AFTER_INIT) && !DebugFlags.debugDisablePmiMinWaitTimeJava) {
      if (DebugFlags.debugPmiVerboseJava) {
        Logger.logDebug("pmi       ", "Skipped capturing of PMI metrics. Still waiting for minimum initialization time");
      }
      return;
    }
    
    if (manager == null) {
      if (DebugFlags.debugPmiJava) {
        Logger.logDebug("pmi       ", "capture: Skipped because manager is null");
      }
      return;
    }
    
    try {
      // Closed in the finally block, so the adjustment is undone even when capture throws.
      final AdaptContextClassLoader adaptContextClassLoader = new AdaptContextClassLoader();
      try {
        for (final PluginMeasurement measurement : manager.capture()) {
          final double value = measurement.getValue();
          // NaN values are left out of the caller's list.
          if (!Double.isNaN(value)) {
            measurements.add(measurement);
          }
        }
      } finally {
        adaptContextClassLoader.close();
      }
    } catch (Throwable th) {
      // Errors are logged, and measurements added before the error stay in the list.
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in PmiMetricsProvider.capture", th);
    }
  }
}
