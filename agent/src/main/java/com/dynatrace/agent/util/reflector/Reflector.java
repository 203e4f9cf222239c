/*
 * Looks up methods, fields and constructors through ReflectorUtils, passing publicOnly false from
 * the outer class and true from the nested PublicOnly singleton. Both no-argument shortcuts reuse
 * the signature overloads with the shared empty signature, so they name the zero-parameter member.
 */
package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A reflector implementation delegating the lookups to {@linkplain ReflectorUtils}.
 */
public final class Reflector implements ReflectorInterface {

    /**
     * Package-private, so instances come only from within this package.
     */
    Reflector() {
    }

    @Override
    public Method getMethod(Class<?> cls, String name) {
        return ReflectorUtils.getMethod(cls, name, SignatureUtils.EMPTY_SIGNATURE, false);
    }

    @Override
    public Method getMethod(Class<?> cls, String name, Class<?>... params) {
        // Class and String signatures both map onto ReflectorUtils.getMethod overloads with the
        // same publicOnly flag.
        return ReflectorUtils.getMethod(cls, name, params, false);
    }

    @Override
    public Method getMethod(Class<?> cls, String name, String... params) {
        return ReflectorUtils.getMethod(cls, name, params, false);
    }

    @Override
    public Field getField(Class<?> cls, String name) {
        return ReflectorUtils.getField(cls, name, false);
    }

    @Override
    public Constructor<?> getConstructor(Class<?> cls) {
        return getConstructor(cls, SignatureUtils.EMPTY_SIGNATURE);
    }

    @Override
    public Constructor<?> getConstructor(Class<?> cls, Class<?>... params) {
        return ReflectorUtils.getConstructor(cls, params, false);
    }

    @Override
    public ReflectorInterface publicOnly() {
        // The public-only view is stateless and shared, so no per-instance cache is needed here,
        // unlike MakeAccessibleReflector.
        return PublicOnly.INSTANCE;
    }

    static class PublicOnly implements ReflectorInterface {
        static final PublicOnly INSTANCE = new PublicOnly();

        private PublicOnly() {
        }

        @Override
        public Method getMethod(Class<?> cls, String name) {
            // Identical to the outer lookups except for publicOnly true.
            return ReflectorUtils.getMethod(cls, name, SignatureUtils.EMPTY_SIGNATURE, true);
        }

        @Override
        public Method getMethod(Class<?> cls, String name, Class<?>... params) {
            return ReflectorUtils.getMethod(cls, name, params, true);
        }

        @Override
        public Method getMethod(Class<?> cls, String name, String... params) {
            return ReflectorUtils.getMethod(cls, name, params, true);
        }

        @Override
        public Field getField(Class<?> cls, String name) {
            return ReflectorUtils.getField(cls, name, true);
        }

        @Override
        public Constructor<?> getConstructor(Class<?> cls) {
            return getConstructor(cls, SignatureUtils.EMPTY_SIGNATURE);
        }

        @Override
        public Constructor<?> getConstructor(Class<?> cls, Class<?>... params) {
            return ReflectorUtils.getConstructor(cls, params, true);
        }

        @Override
        public ReflectorInterface publicOnly() {
            // Already public-only, so further restriction returns the same instance.
            return this;
        }
    }
}
