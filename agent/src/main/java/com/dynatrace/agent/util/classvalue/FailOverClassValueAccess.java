/*
 * Delegates ClassValue storage to a preferred access and switches to the fallback the first time
 * the preferred one throws. The switch is permanent: active is reassigned and never restored, so
 * later calls go straight to the fallback.
 */
package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.Logger;

public final class FailOverClassValueAccess<T> implements ClassValueAccessInterface<T> {
    private final ClassValueAccessInterface<T> fallback;
    /**
     * Starts as the preferred access and is overwritten with fallback on the first failure in any
     * of get, put or remove.
     */
    private ClassValueAccessInterface<T> active;

    public FailOverClassValueAccess(ClassValueAccessInterface<T> preferred, ClassValueAccessInterface<T> fallback) {
        this.fallback = fallback;
        this.active = preferred;
    }

    @Override
    public T get(Class<?> cls, ClassValue<T> classValue) {
        try {
            return active.get(cls, classValue);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Exception getting classValue, falling back.", e);
            // The failed call is retried on the fallback. An exception there is not caught and
            // reaches the caller, and Errors are not caught at all.
            active = fallback;
            return active.get(cls, classValue);
        }
    }

    @Override
    public void put(Class<?> cls, ClassValue<T> classValue, T value) {
        try {
            active.put(cls, classValue, value);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Exception putting classValue, falling back.", e);
            active = fallback;
            active.put(cls, classValue, value);
        }
    }

    @Override
    public void remove(Class<?> cls, ClassValue<T> classValue) {
        try {
            active.remove(cls, classValue);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Exception removing classValue, falling back.", e);
            active = fallback;
            active.remove(cls, classValue);
        }
    }
}
