package com.dynatrace.agent.util.reflector.supplier;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.agentcore.JavaVersion;
import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.Reflectors;

/**
 * Supplier for {@link ReflectorInterface}s that supports several reflection mechanisms.
 * <p>
 * This implementation supplies two reflectors:
 * <p>
 * On J9, it supplies a reflector that finds fields/methods/constructors using exception
 * handling.
 * <p>
 * On other VMs, it supplies a reflector that finds fields/methods/constructors using list
 * iteration.
 */
final class ReflectorSupplier implements ReflectorSupplierInterface {
  /**
   * The reflectors are fixed when the enum is initialized. A mode switch only picks a different
   * existing instance.
   */
  @GraalNativeInitializeAtBuildTime
  private static enum OperationMode {
    memberIterating(Reflectors.MEMBER_ITERATING),
    exceptionBased(Reflectors.EXCEPTION_BASED);

    private final ReflectorInterface reflector;

    private OperationMode(ReflectorInterface reflector) {
      this.reflector = reflector;
    }
  }

  /**
   * Remembers the last mode only so that a change is logged once. It starts as null, so the first
   * call always logs.
   */
  private OperationMode mode;

  public ReflectorInterface get() {
    final OperationMode newMode = getMode();
    if (newMode != mode) {
      mode = newMode;
      Logger.log(Logger.LogLevel.INFO, "reflector ", "Reflector access mode: " + newMode);
    }
    return newMode.reflector;
  }

  private static OperationMode getMode() {
    // The forced exception-based flag is checked first, so it wins if both force flags are set.
    if (DebugFlags.debugForceExceptionBasedReflectorJava) {
      return OperationMode.exceptionBased;
    }
    if (DebugFlags.debugForceMemberIteratingReflectorJava) {
      return OperationMode.memberIterating;
    }

    final JavaVersion version = JavaVersion.current();
    // When the version cannot be determined, the member-iterating reflector is used.
    if (version != null && version.getVM() == JavaVersion.VirtualMachine.J9) {
      return OperationMode.exceptionBased;
    }
    return OperationMode.memberIterating;
  }
}
