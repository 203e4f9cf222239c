/*
 * Caches a reflective Field per class, looked up by a fixed name, and reads or writes its value.
 * The Field comes from the inherited get, which returns null when the reflector finds none or
 * throws, and that outcome stays cached for the class. T is the field's value type, separate from
 * the cached Field type. Strict accessors hand a null receiver or Field to Objects.checkNotNull
 * with a message from getCheckNotNullString, while OrDefault accessors return the caller's default
 * instead.
 */
package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Field;

public class FieldClassValue<T> extends ClassValue<Field> {

    private static final String RECEIVER_PARAM_NAME = "receiver";

    private final String name;

    public FieldClassValue(String name) {
        this.name = name;
    }

    @Override
    protected Field initialize(Class<?> cls) {
        return ReflectorSuppliers.nonCaching().get().getField(cls, name);
    }

    /**
     * @param cls Class to check existence of field against
     * @return true if field exists and the null sentinel is not set.
     */
    public boolean exists(Class<?> cls) {
        // check if the value in the map is *not* the NULL_SENTINEL and *not*
        // null
        return get(cls) != null;
    }

    public void setFieldValue(final Object receiver, final T value) throws IllegalAccessException {
        Objects.checkNotNull(receiver, RECEIVER_PARAM_NAME);
        // Lookup keys on the receiver's runtime class.
        final Field field = get(receiver.getClass());
        Objects.checkNotNull(field, getCheckNotNullString(receiver.getClass()));
        field.set(receiver, value);
    }

    public void setStaticFieldValue(final Class<?> receiver, final T value) throws IllegalAccessException {
        Objects.checkNotNull(receiver, RECEIVER_PARAM_NAME);
        final Field field = get(receiver);
        Objects.checkNotNull(field, getCheckNotNullString(receiver));
        // Field.set ignores the target object for static fields, so null is passed.
        field.set(null, value);
    }

    @SuppressWarnings("unchecked")
    public T getFieldValue(Object receiver) throws IllegalAccessException {
        Objects.checkNotNull(receiver, RECEIVER_PARAM_NAME);
        final Field field = get(receiver.getClass());
        Objects.checkNotNull(field, getCheckNotNullString(receiver.getClass()));
        // The cast to T is unchecked, so a wrong T shows up as a ClassCastException where the
        // caller uses the value.
        return (T)field.get(receiver);
    }

    @SuppressWarnings("unchecked")
    public T getFieldValueOrDefault(T defaultValue, Object receiver) throws IllegalAccessException {
        if (receiver == null) {
            return defaultValue;
        }
        final Field field = get(receiver.getClass());
        if (field == null) {
            return defaultValue;
        }
        // Only a null receiver or a missing Field selects the default; an inaccessible field still
        // throws IllegalAccessException.
        return (T)field.get(receiver);
    }

    @SuppressWarnings("unchecked")
    public T getStaticFieldValue(Class<?> receiver) throws IllegalAccessException {
        Objects.checkNotNull(receiver, RECEIVER_PARAM_NAME);
        final Field field = get(receiver);
        Objects.checkNotNull(field, getCheckNotNullString(receiver));
        return (T)field.get(null);
    }

    @SuppressWarnings("unchecked")
    public T getStaticFieldValueOrDefault(T defaultValue, Class<?> receiver) throws IllegalAccessException {
        if (receiver == null) {
            return defaultValue;
        }
        final Field field = get(receiver);
        if (field == null) {
            return defaultValue;
        }
        return (T)field.get(null);
    }

    private String getCheckNotNullString(final Class<?> c) {
        // For name "count" on java.lang.String this yields "Field 'count' of class
        // java.lang.String".
        return "Field '" + this.name + "' of class " + c.getName();
    }

}
