/*
 * Creates reflector suppliers: a fixed-reflector supplier, a public-only projection of another
 * supplier, and two shared singletons. The caching singleton wraps the non-caching one, which is
 * why DEFAULT is declared first: static fields initialize in order, so DEFAULT is already set when
 * CACHING is built.
 */
package com.dynatrace.agent.util.reflector.supplier;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.reflector.ReflectorInterface;

@GraalNativeInitializeAtBuildTime
public final class ReflectorSuppliers {
  /**
   * The returned supplier hands back the same reflector instance on every call.
   */
  public static ReflectorSupplierInterface supply(final ReflectorInterface reflector) {
    return new ReflectorSupplierInterface() {
      public ReflectorInterface get() {
        return reflector;
      }
    };
  }

  /**
   * The projection is applied on each get() rather than once, so a change in the wrapped
   * supplier's choice is picked up.
   */
  public static ReflectorSupplierInterface projectPublic(final ReflectorSupplierInterface reflector) {
    return new ReflectorSupplierInterface() {
      public ReflectorInterface get() {
        return reflector.get().publicOnly();
      }
    };
  }

  /**
   * Singleton instance of non-caching reflector supplier.
   */
  private static final ReflectorSupplierInterface DEFAULT = new ReflectorSupplier();

  /**
   * Singleton instance of caching reflector supplier.
   */
  private static final ReflectorSupplierInterface CACHING = new CachingReflectorSupplier(DEFAULT);

  /**
   * Returns a supplier for non-caching reflectors.
   */
  public static ReflectorSupplierInterface nonCaching() {
    return DEFAULT;
  }

  /**
   * Returns a supplier for caching reflectors.
   */
  public static ReflectorSupplierInterface caching() {
    return CACHING;
  }

}
