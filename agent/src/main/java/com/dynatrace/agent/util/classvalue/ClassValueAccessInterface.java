/*
 * Stores, reads and removes the cached value of one class for one ClassValue.
 */
package com.dynatrace.agent.util.classvalue;

public interface ClassValueAccessInterface<T> {
    T get(Class<?> cls, ClassValue<T> classValue);

    void put(Class<?> cls, ClassValue<T> classValue, T value);

    void remove(Class<?> cls, ClassValue<T> classValue);
}
