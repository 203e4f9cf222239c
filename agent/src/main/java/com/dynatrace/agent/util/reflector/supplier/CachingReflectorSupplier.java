/*
 * Chooses, on every get(), between one shared CachingReflector built over the delegate and the
 * delegate's own current reflector, depending on a debug flag read at call time. The last chosen
 * mode is remembered so that a change of mode is logged once at INFO.
 */
package com.dynatrace.agent.util.reflector.supplier;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.CachingReflector;
import com.dynatrace.agent.util.reflector.ReflectorInterface;

/**
 * Supplies instances of {@link CachingReflector}
 */
final class CachingReflectorSupplier implements ReflectorSupplierInterface {
  private final ReflectorSupplierInterface delegate;
  private final CachingReflector cachingReflector;

  /**
   * Starts as null, so the first get() always logs the mode it picks.
   */
  private OperationMode mode;

  private enum OperationMode {
    on, off;
  }

  public CachingReflectorSupplier(ReflectorSupplierInterface delegate) {
    this.delegate = delegate;
    // Created once and reused, so its state survives switches to off and back to on.
    this.cachingReflector = new CachingReflector(delegate);
  }

  public ReflectorInterface get() {
    final OperationMode newMode = getMode();
    if (mode != newMode) {
      mode = newMode;
      Logger.log(Logger.LogLevel.INFO, "reflector ", "Reflector caching mode: " + newMode);
    }
    if (newMode == OperationMode.on) {
      return cachingReflector;
    }
    return delegate.get();
  }

  private static OperationMode getMode() {
    if (DebugFlags.debugDisableReflectionCacheJava) {
      return OperationMode.off;
    }
    return OperationMode.on;
  }
}
