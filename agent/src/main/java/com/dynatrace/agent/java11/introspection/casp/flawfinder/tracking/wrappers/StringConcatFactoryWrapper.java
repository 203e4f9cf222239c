package com.dynatrace.agent.java11.introspection.casp.flawfinder.tracking.wrappers;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.FlawFinderNative;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.StringUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Wraps a call to {@link StringConcatFactory#makeConcatWithConstants} so that string concatenation
 * is routed through a generated class that delegates to the original call site.
 */
public final class StringConcatFactoryWrapper {
    private StringConcatFactoryWrapper() {
    }

    private static final String ORIGINAL_METHOD_HANDLE_FIELD = "_dt_originalCallsite";
    private static final String METHOD_HANDLE_NAME = "_dt_generatedStringConcatMethod";

    private static final class LRUCacheKey {
        private final String packageName;
        private final String receipe;
        private final MethodType concatType;

        private LRUCacheKey(String packageName, String receipe, MethodType concatType) {
            this.packageName = packageName;
            this.receipe = ArgUtils.requireNonNull(receipe, "receipe");
            this.concatType = ArgUtils.requireNonNull(concatType, "concatType");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            LRUCacheKey that = (LRUCacheKey) o;

            if (!packageName.equals(that.packageName)) {
                return false;
            }
            if (!receipe.equals(that.receipe)) {
                return false;
            }
            return concatType.equals(that.concatType);
        }

        @Override
        public int hashCode() {
            int result = packageName.hashCode();
            result = 31 * result + receipe.hashCode();
            result = 31 * result + concatType.hashCode();
            return result;
        }
    }

    final static LRUCache<LRUCacheKey, MethodHandle> methodHandleCache = new LRUCache<>(256);

    static class StringConcatTestHelper {
        private StringConcatTestHelper() {
        }

        CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name,
                                         MethodType concatType, String recipe, Object... constants) throws Throwable {
            return StringConcatFactory.makeConcatWithConstants(lookup,
                    name, concatType, recipe, constants);
        }

        byte[] createBytecodeForStringConcatFactory(long methodId, Class<?> lookupClass, MethodType concatType, String recipe, Object... constants) {
            return FlawFinderNative.createBytecodeForStringConcatFactory(methodId, lookupClass, concatType, recipe, constants);
        }

        Class<?> defineClassFromNative(long methodId, Class<?> lookupClass, ClassLoader classLoader, MethodType concatType, String recipe, Object... constants) {
            return FlawFinderNative.defineStringConcatFactoryClass(methodId, lookupClass, classLoader, concatType, recipe, constants);
        }

        Class<?> defineClass(MethodHandles.Lookup lookup, byte[] bytes) throws Throwable {
            return lookup.defineClass(bytes);
        }

        Class<?> lookupClass(MethodHandles.Lookup lookup) {
            Class<?> lookupClass = lookup.lookupClass();
            Objects.checkNotNull(lookupClass);
            return lookupClass;
        }
    }

    static StringConcatTestHelper stringConcatTestHelper = new StringConcatTestHelper();

    public static CallSite makeConcat(MethodHandles.Lookup lookup,
                                      String name,
                                      MethodType concatType) throws Throwable {
        return makeConcat(0, lookup, name, concatType);
    }

    public static CallSite makeConcat(long methodId, MethodHandles.Lookup lookup,
                                      String name,
                                      MethodType concatType) throws Throwable {

        String recipe = StringUtils.repeat("\u0001", concatType.parameterCount());

        return makeConcatWithConstants(methodId, lookup, name, concatType, recipe);
    }

    public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup,
                                                   String name,
                                                   MethodType concatType,
                                                   String recipe,
                                                   Object... constants) throws Throwable {
        return makeConcatWithConstants(0, lookup, name, concatType, recipe, constants);
    }

    public static CallSite makeConcatWithConstants(long methodId, MethodHandles.Lookup lookup,
                                                   String name,
                                                   MethodType concatType,
                                                   String recipe,
                                                   Object... constants) throws Throwable {
        ArgUtils.requireNonNull(lookup, "lookup");
        ArgUtils.requireNonNull(concatType, "concatType");
        ArgUtils.requireNonNull(recipe, "recipe");
        ArgUtils.requireNonNull(constants, "constants");

        if (containsOnlyPrimitiveParameters(concatType)) {
            return stringConcatTestHelper.makeConcatWithConstants(lookup, name, concatType, recipe, constants);
        }

        Class<?> lookupClass = stringConcatTestHelper.lookupClass(lookup);

        // the package of the lookup class is part of the cache key
        String className = lookupClass.getName();
        int lastDot = className.lastIndexOf('.');
        String packageName = lastDot != -1 ? className.substring(0, lastDot) : "";

        // caching only for the case where no constant strings are contained
        LRUCacheKey cacheKey = constants.length == 0 ? new LRUCacheKey(packageName, recipe, concatType) : null;
        if (cacheKey != null) {
            MethodHandle cachedMethodHandle = methodHandleCache.get(cacheKey);
            if (cachedMethodHandle != null) {
                return new ConstantCallSite(cachedMethodHandle);
            }
        }

        CallSite callSite;
        try {
            callSite = createCallSiteWithParameterObjectsStringified(lookup, name, concatType, recipe, constants);
            ArgUtils.requireNonNull(callSite, "callSite");
            ArgUtils.requireNonNull(callSite.getTarget(), "callSite.getTarget()");
        } catch (Throwable e) {
            String message = "Error while calling StringConcatFactory.makeConcatWithConstants";
            FlawFinderSensor.get().logException(Logger.LogLevel.WARNING, message, e);
            IntrospectionBase.rethrowIfNecessary(e);
            FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().submit(StringConcatFactoryWrapper.class, message, e);
            return stringConcatTestHelper.makeConcatWithConstants(lookup, name, concatType, recipe, constants);
        }

        try {
            MethodHandle handleWithConcreteType;
            if (!lookupClass.getName().startsWith("java.")) {
                Class<?> stringConcatFactoryClass = stringConcatTestHelper.defineClassFromNative(methodId, lookupClass, lookupClass.getClassLoader(), concatType, recipe, constants);
                handleWithConcreteType = createMethodHandle(stringConcatFactoryClass, lookup, concatType, callSite);
            } else {
                byte[] bytecode = stringConcatTestHelper.createBytecodeForStringConcatFactory(methodId, lookupClass, concatType, recipe, constants);
                handleWithConcreteType = createMethodHandle(lookup, concatType, callSite, bytecode);
            }
            if (handleWithConcreteType == null) {
                FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(StringConcatFactoryWrapper.class, "Unable to generate MethodHandle, fallback to original StringConcatFactory.makeConcatWithConstants method", null);
                return stringConcatTestHelper.makeConcatWithConstants(lookup, name, concatType, recipe, constants);
            }

            /* constants are not in cache key so we don't want to cache them */
            if (cacheKey != null && recipe.indexOf('\u0002') == -1) {
                methodHandleCache.put(cacheKey, handleWithConcreteType);
            }

            return new ConstantCallSite(handleWithConcreteType);
        } catch (Throwable t) {
            String message = "Error while creating wrapped call site, fallback to original StringConcatFactory.makeConcatWithConstants method";
            FlawFinderSensor.get().logException(Logger.LogLevel.WARNING, message, t);
            IntrospectionBase.rethrowIfNecessary(t);
            FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().submit(StringConcatFactoryWrapper.class, message, t);
            return stringConcatTestHelper.makeConcatWithConstants(lookup, name, concatType, recipe, constants);
        }
    }

    private static boolean containsOnlyPrimitiveParameters(MethodType concatType) {
        for (int i = 0; i < concatType.parameterCount(); i++) {
            Class<?> type = concatType.parameterType(i);
            if (!type.isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    // create a new call site where all non-primitive, non-string parameter types are widened to CharSequence
    private static CallSite createCallSiteWithParameterObjectsStringified(MethodHandles.Lookup lookup,
                                                                          String name,
                                                                          MethodType concatType,
                                                                          String recipe,
                                                                          Object[] constants) throws Throwable {
        Class<?>[] parameterTypes = new Class<?>[concatType.parameterCount()];
        for (int i = 0; i < concatType.parameterCount(); i++) {
            Class<?> type = concatType.parameterType(i);
            if (!type.isPrimitive() && type != String.class && type != StringBuffer.class && type != StringBuilder.class) {
                type = CharSequence.class;
            }
            parameterTypes[i] = type;
        }
        return stringConcatTestHelper.makeConcatWithConstants(lookup, name,
                MethodType.methodType(concatType.returnType(), parameterTypes), recipe, constants);
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup,
                                                   MethodType concatType,
                                                   CallSite callsite,
                                                   byte[] bytecode) throws Throwable {
        if (bytecode == null) {
            return null;
        }
        PrivilegedAction<Class<?>> privilegedAction = () -> {
            try {
                return stringConcatTestHelper.defineClass(lookup, bytecode);
            } catch (Throwable t) {
                String message = "Error defining generated class, fallback to original StringConcatFactory.makeConcatWithConstants method";
                FlawFinderSensor.get().logException(Logger.LogLevel.WARNING, message, t);
                IntrospectionBase.rethrowIfNecessary(t);
                FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().submit(StringConcatFactoryWrapper.class, message, t);
                return null;
            }
        };
        Class<?> clazz = AccessController.doPrivileged(privilegedAction);
        return createMethodHandle(clazz, lookup, concatType, callsite);
    }

    private static MethodHandle createMethodHandle(Class<?> stringConcatFactoryClass, MethodHandles.Lookup lookup, MethodType concatType, CallSite callsite) throws Throwable {
        if (stringConcatFactoryClass == null) {
            return null;
        }

        MethodHandle origCallsiteHandle = lookup.unreflectSetter(stringConcatFactoryClass.getField(ORIGINAL_METHOD_HANDLE_FIELD));
        Objects.checkNotNull(origCallsiteHandle);
        origCallsiteHandle.invokeExact((MethodHandle) callsite.getTarget());
        MethodHandle handle = lookup.findStatic(stringConcatFactoryClass, METHOD_HANDLE_NAME, concatType);
        Objects.checkNotNull(handle);

        return handle.asType(concatType);

    }
}
