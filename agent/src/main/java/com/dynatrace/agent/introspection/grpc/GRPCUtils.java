/*
 * Helpers for gRPC instrumentation that resolve io.grpc classes through the class loader of the
 * instrumented object rather than the agent's own. The server path reads the call's method
 * descriptor by reflection and wraps it to attach remote server data to a sub-path reference.
 * Three hook accessors pair a hook name with the artificial node type stored under it.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

final class GRPCUtils {

  /**
   * Resolved per class of the server call, so each class loader that loads gRPC gets its own
   * MethodDescriptor class.
   */
  private static final ClassValue<Class<?>> METHOD_DESCRIPTOR_CLASS =
      GRPCUtils.createClassValue("io.grpc.MethodDescriptor");

  static final GRPCHookAccessor<GRPCArtificialClientNode> LISTENABLE_FUTURE_HOOK_ACCESSOR =
      new GRPCHookAccessor<GRPCArtificialClientNode>("dynatraceListenableFutureHook", GRPCArtificialClientNode.class);

  static final GRPCHookAccessor<GRPCArtificialClientNode> FUTURE_CALLBACK_HOOK_ACCESSOR =
      new GRPCHookAccessor<GRPCArtificialClientNode>("dynatraceFutureCallbackHook", GRPCArtificialClientNode.class);

  static final GRPCHookAccessor<GRPCArtificialNode> STREAM_OBSERVER_HOOK_ACCESSOR =
      new GRPCHookAccessor<GRPCArtificialNode>("dynatraceStreamObserverHook", GRPCArtificialNode.class);

  private GRPCUtils() {
    // not to be constructed
  }

  public static void createRemoteServerAttachment(final Object serverCall, final SubPathReference ref, final int serialNo)
      throws Exception {

    // Finds getMethodDescriptor on the server call object, using the MethodDescriptor class seen
    // by that call's loader; reflection failures propagate as Exception.
    final MethodAccessorInterface<?> method = GRPCSensor.get().getReflectiveInvoker().getMethod(
        METHOD_DESCRIPTOR_CLASS.get(serverCall.getClass()),
        serverCall,
        "getMethodDescriptor");

    final MethodDescriptorWrapper methodDescriptorWrapper =
        new MethodDescriptorWrapper(method.invoke());

    methodDescriptorWrapper.createRemoteServerAttachment(ref, serialNo);
  }

  public static ClassValue<Class<?>> createClassValue(final String classFQN) {

    return new ClassValue<Class<?>>() {

      @Override
      protected Class<?> initialize(final Class<?> cls) {

        try {

          // Passing false loads the class without running its static initializers.
          return Class.forName(classFQN, false, cls.getClassLoader());

        } catch (final ClassNotFoundException ex) {

          // A missing class is logged only in debug mode.
          if(GRPCSensor.get().isDebug()) {

            Logger.logException(Logger.LogLevel.DEBUG, "grpc      ", String.format(
                "error while loading class '%s'", classFQN), ex);
          }

          // Null is returned when the class is not visible from that loader.
          return null;
        }
      }
    };
  }
}
