/*
 * Looks up methods, fields and constructors and reports problems raised during a lookup as
 * ReflectorException subtypes instead of swallowing them. The Class-signature method, field and
 * constructor lookups pass through ExceptionBasedReflectorUtils with publicOnly false. The nested
 * PublicOnly singleton repeats the same calls with publicOnly true. A member that simply does not
 * exist still yields null, so only errors thrown while looking it up become exceptions.
 */
package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A reflector implementation that throws different instances of {@linkplain ReflectorException} indicating different
 * kind of problems during the reflection call.
 */
public final class ExceptionBasedReflector implements ReflectorInterface {

    /**
     * Package-private, so instances are created only from within this package.
     */
    ExceptionBasedReflector() {
    }

    @Override
    public Method getMethod(Class<?> cls, String name) {
        // The name-only lookup is the empty-signature lookup, so it finds only a zero-parameter
        // overload of that name.
        return ExceptionBasedReflectorUtils.getMethod(cls, name, SignatureUtils.EMPTY_SIGNATURE, false);
    }

    @Override
    public Method getMethod(Class<?> cls, String name, Class<?>... params) {
        return ExceptionBasedReflectorUtils.getMethod(cls, name, params, false);
    }

    @Override
    public Method getMethod(Class<?> cls, String name, String... params) {
        return ReflectorUtils.getMethod(cls, name, params, false);
    }

    @Override
    public Field getField(Class<?> cls, String name) {

        return ExceptionBasedReflectorUtils.getField(cls, name, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Constructor<?> getConstructor(Class<?> cls) {
        return getConstructor(cls, SignatureUtils.EMPTY_SIGNATURE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Constructor<?> getConstructor(Class<?> cls, Class<?>... params) {
        return ExceptionBasedReflectorUtils.getConstructor(cls, params, false);
    }

    @Override
    public ReflectorInterface publicOnly() {
        // A shared stateless singleton is returned, so repeated calls hand back the same instance
        // and nothing needs to be cached here.
        return PublicOnly.INSTANCE;
    }

    static class PublicOnly implements ReflectorInterface {
        static final PublicOnly INSTANCE = new PublicOnly();

        private PublicOnly() {
        }

        @Override
        public Method getMethod(Class<?> cls, String name) {
            // Same as the outer lookups but with publicOnly true, which skips the declared-member
            // fallback and so finds only public members.
            return ExceptionBasedReflectorUtils.getMethod(cls, name, SignatureUtils.EMPTY_SIGNATURE, true);
        }

        @Override
        public Method getMethod(Class<?> cls, String name, Class<?>... params) {
            return ExceptionBasedReflectorUtils.getMethod(cls, name, params, true);
        }

        @Override
        public Method getMethod(Class<?> cls, String name, String... params) {
            return ReflectorUtils.getMethod(cls, name, params, true);
        }

        @Override
        public Field getField(Class<?> cls, String name) {
            return ExceptionBasedReflectorUtils.getField(cls, name, true);
        }

        @Override
        public ReflectorInterface publicOnly() {
            // Already restricted to public members, so it is its own public-only view.
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Constructor<?> getConstructor(Class<?> cls) {
            return getConstructor(cls, SignatureUtils.EMPTY_SIGNATURE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Constructor<?> getConstructor(Class<?> cls, Class<?>... params) {
            return ExceptionBasedReflectorUtils.getConstructor(cls, params, true);
        }
    }
}
