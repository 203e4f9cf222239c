/*
 * Keeps each ClassValue's entries in its own values map as weak references. get returns null both
 * when nothing was stored and when the referent was cleared, and ClassValue treats either case as
 * a miss and recomputes the value.
 */
package com.dynatrace.agent.util.classvalue;

import java.lang.ref.WeakReference;

public final class GlobalClassValueAccess<T> implements ClassValueAccessInterface<T> {
    @Override
    public T get(final Class<?> cls, final ClassValue<T> classValue) {
        final WeakReference<T> ref = classValue.values.get(cls);
        return ref == null ? null : ref.get();
    }

    @Override
    public void put(final Class<?> cls, final ClassValue<T> classValue, final T value) {
        classValue.values.put(cls, new WeakReference<T>(value));
    }

    @Override
    public void remove(final Class<?> cls, final ClassValue<T> classValue) {
        classValue.values.remove(cls);
    }
}
