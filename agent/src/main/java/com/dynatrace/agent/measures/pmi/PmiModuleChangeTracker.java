package com.dynatrace.agent.measures.pmi;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The class tracks addition and deletion of new PMI StatsImpl modules.
 * The callbacks registerPmiModule and unregisterPmiModule can be called from any arbitrary thread and thus this class contains a synchronized block.
 */
public final class PmiModuleChangeTracker {

  public final static class ModuleChange {
    public final Set<PmiModulePath> registered;
    public final Set<PmiModulePath> unregistered;
    
    public ModuleChange(Set<PmiModulePath> registered, Set<PmiModulePath> unregistered) {
      this.registered = registered;
      this.unregistered = unregistered;
    }
  }
  
  private final Object moduleLock = new Object();
  private final Set<PmiModulePath> newlyRegisteredModules = new LinkedHashSet<PmiModulePath>();
  private final Set<PmiModulePath> newlyUnregisteredModules = new LinkedHashSet<PmiModulePath>();

  /**
   * Retrieve the current registered and unregistered modules and clear the internal lists
   */
  public ModuleChange getAndResetModuleChange() {
    Set<PmiModulePath> registered = null;
    Set<PmiModulePath> unregistered = null;
    
    synchronized (moduleLock) {
      if (!newlyRegisteredModules.isEmpty()) {
        // Copies are handed out so callers never iterate the live sets while callbacks modify
        // them.
        registered = new LinkedHashSet<PmiModulePath>(newlyRegisteredModules);
        newlyRegisteredModules.clear();
      }
      if (!newlyUnregisteredModules.isEmpty()) {
        unregistered = new LinkedHashSet<PmiModulePath>(newlyUnregisteredModules);
        newlyUnregisteredModules.clear();
      }
    }
    
    // Null tells the caller nothing changed since the last drain.
    if ((registered == null) && (unregistered == null)) {
      return null;
    }
    
    return new ModuleChange(registered, unregistered);
  }
  
  /**
   * Specify a new module that was registered
   */
  public void registerPmiModule(final String[] path) throws Exception {
    // Null or empty paths are ignored.
    if ((path == null) || (path.length == 0)) {
      return;
    }
    
    synchronized (moduleLock) {
      final PmiModulePath key = new PmiModulePath(path);
      // A re-registration cancels a pending unregistration of the same path.
      newlyUnregisteredModules.remove(key);
      newlyRegisteredModules.add(key);
    }
  }
  
  /**
   * Specify a module that was unregistered
   */
  public void unregisterPmiModule(final String[] path) throws Exception {
    if ((path == null) || (path.length == 0)) {
      return;
    }
    
    synchronized (moduleLock) {
      final PmiModulePath key = new PmiModulePath(path);
      // Registering and unregistering within one interval cancel out, so the manager never sees
      // the module.
      final boolean wasRemoved = newlyRegisteredModules.remove(key);
      if (!wasRemoved) {
        newlyUnregisteredModules.add(key);
      }
    }
  }
}
