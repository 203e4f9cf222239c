/*
 * Looks up and calls methods on framework objects by reflection through a ReflectiveInvoker, and
 * turns a missing method into a log message instead of an exception. The find methods return the
 * accessor whether or not the method exists, so callers must check exists() before invoking. The
 * invoke methods look up a no-argument method and return null when it is missing. The
 * WithAlternative variants try a second method name when the first is absent, so one call site can
 * serve objects that name the same accessor differently.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

/**
 * Util for convenient reflection accesses. Does error handling and uses logger.
 */
class NettyReflectionUtil {
    /**
     * Same as the overload below with logLevelWarning false, so a missing method is logged only
     * when the Netty debug flag is on.
     */
    static <T> MethodAccessorInterface<T> findMethod(ReflectiveInvoker invoker, Class<T> returnType, Object target, String methodName, Class<?>... signature) {
        return findMethod(invoker, returnType, target, methodName, false, signature);
    }

    /**
     * With logLevelWarning true, a missing method goes to the sensor's throttled warning log.
     * Otherwise it is logged at debug level only if debugNettyIntrospectionJava is set, and is
     * silent when that flag is off.
     */
    static <T> MethodAccessorInterface<T> findMethod(ReflectiveInvoker invoker, Class<T> returnType, Object target, String methodName, boolean logLevelWarning, Class<?>... signature) {
        MethodAccessorInterface<T> method = invoker.getMethod(returnType, target, methodName, signature);
        if (!method.exists()) {
            String message = String.format("Exception occurred during reflection: Method '%s' for class '%s' doesn't exist!", methodName, target == null ? "null" : target.getClass().getName());
            if (logLevelWarning) {
                NettySensor.get().logThrottledWarning(message);
            } else if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.log(Logger.LogLevel.DEBUG, NettySensor.logModuleName, message);
            }
        }

        return method;
    }

    static <T> MethodAccessorInterface<T> findMethodWithAlternative(ReflectiveInvoker invoker, Class<T> returnType, Object target, String methodName, String alternativeName, Class<?>... signature) {
        return findMethodWithAlternative(invoker, returnType, target, methodName, alternativeName, false, signature);
    }

    static <T> MethodAccessorInterface<T> findMethodWithAlternative(ReflectiveInvoker invoker, Class<T> returnType, Object target, String methodName, String alternativeName, boolean logLevelWarning, Class<?>... signature) {
        MethodAccessorInterface<T> method = invoker.getMethod(returnType, target, methodName, signature);
        if (!method.exists()) {
            // Reached only when the first name is missing. If the alternative is also missing, the
            // returned accessor is the alternative's, whose exists() is false.
            method = invoker.getMethod(returnType, target, alternativeName, signature);
            if (!method.exists()) {
                String message = String.format("Exception occurred during reflection: Neither method '%s' nor method '%s' were found for class '%s'!", methodName, alternativeName, target == null ? "null" : target.getClass().getName());
                if (logLevelWarning) {
                    NettySensor.get().logThrottledWarning(message);
                } else if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.log(Logger.LogLevel.DEBUG, NettySensor.logModuleName, message);
                }
            }
        }

        return method;
    }

    /**
     * Returns null both when the method is missing and when the method itself returns null, so
     * callers cannot tell the two apart. For example, a request with no headers() method yields
     * null, which NettyRequestWrapper.create treats as the request carrying its own headers.
     */
    static <T> T invokeMethod(ReflectiveInvoker invoker, Class<T> returnType, Object target, String methodName) {
        MethodAccessorInterface<T> method = invoker.getMethod(returnType, target, methodName);
        if (!method.exists()) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF(NettySensor.logModuleName, "Exception occurred during reflection: Method '%s' for class '%s' doesn't exist! Falling back to null value.",
                        methodName,
                        target == null ? "null" : target.getClass().getName());
            }
            return null;
        }

        return method.invoke();
    }

    static <T> T invokeMethodWithAlternative(ReflectiveInvoker invoker, Class<T> returnType, Object target, String methodName, String alternativeName) {
        MethodAccessorInterface<T> method = invoker.getMethod(returnType, target, methodName);
        if (!method.exists()) {
            method = invoker.getMethod(returnType, target, alternativeName);
            if (!method.exists()) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebugF(NettySensor.logModuleName, "Exception occurred during reflection: Neither method '%s' nor method '%s' were found for class '%s'! Falling back to null value.",
                            methodName,
                            alternativeName,
                            target == null ? "null" : target.getClass().getName());
                }
                return null;
            }
        }

        return method.invoke();
    }
}
