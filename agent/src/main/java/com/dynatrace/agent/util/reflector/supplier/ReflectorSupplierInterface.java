package com.dynatrace.agent.util.reflector.supplier;

import com.dynatrace.agent.util.reflector.ReflectorInterface;

/**
 * Implementations may return a different reflector on each call, so callers should not cache the
 * result.
 */
public interface ReflectorSupplierInterface {

  /**
   * Returns a reflector instance.
   */
  ReflectorInterface get();
}
