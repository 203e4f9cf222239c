/*
 * Static entry point that reads and writes taint, choosing storage by an object's exact class.
 * String, StringBuilder and StringBuffer keep taint in per-object fields through FieldAccess
 * unless isTaintInfoStoreFieldsDisabled is set. byte[] and char[], or any type once fields are
 * disabled, go to one shared weak, identity-keyed TaintInfoBackingStore. ACCESSOR exposes get
 * through the TaintInfoAccessor interface.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

@SuppressWarnings("WeakerAccess")
public class TaintInfoStore {
    private static final TaintInfoBackingStore backingStore = new TaintInfoBackingStore();

    public static final TaintInfoAccessor ACCESSOR = new TaintInfoAccessor() {

        @Override
        public TaintInfo getTaintInfo(Object object) {
            return TaintInfoStore.get(object);
        }
    };

    /**
     * Public mutable switch; when true, objects of any class, strings included, are stored in and
     * read from the backing store.
     */
    public static boolean isTaintInfoStoreFieldsDisabled = false;

    private TaintInfoStore() {
        throw new UnsupportedOperationException();
    }

    /**
     * Other CharSequence types pass this check, but get and set only route the three string
     * classes to fields.
     */
    public static boolean canBeTainted(Object object) {
        if (object instanceof CharSequence)
            return true;
        return canBeTaintedNoField(object);
    }

    public static boolean canBeTaintedNoField(Object object) {
        // object must be non-null, because getClass is called on it.
        Class<?> clazz = object.getClass();
        return clazz == byte[].class || clazz == char[].class;
    }

    public static TaintInfo get(Object object) {
        if (object == null)
            return null;
        Class<?> clazz = object.getClass();

        if (!isTaintInfoStoreFieldsDisabled) {
            // While fields are enabled, these three classes never reach the backing store.
            if (clazz == String.class) {
                return FieldAccess.getField((String) object);
            }
            if (clazz == StringBuilder.class) {
                return FieldAccess.getField((StringBuilder) object);
            }
            if (clazz == StringBuffer.class) {
                return FieldAccess.getField((StringBuffer) object);
            }
        }

        if ((clazz == byte[].class || clazz == char[].class || isTaintInfoStoreFieldsDisabled) && (backingStore != null)) {
            return backingStore.get(object);
        }
        // Other types, such as a CharSequence accepted by canBeTainted, have no stored taint and
        // yield null.
        return null;
    }

    public static void set(Object object, TaintInfo taintInfo) {
        Class<?> clazz = object.getClass();

        if (!isTaintInfoStoreFieldsDisabled) {
            if (clazz == String.class) {
                FieldAccess.setField((String) object, taintInfo);
                return;
            }
            if (clazz == StringBuilder.class) {
                FieldAccess.setField((StringBuilder) object, taintInfo);
                return;
            }
            if (clazz == StringBuffer.class) {
                FieldAccess.setField((StringBuffer) object, taintInfo);
                return;
            }
        }

        // Types with no storage are not recorded; the attempt is reported through the sensor's
        // alert submitter.
        if (clazz == byte[].class || clazz == char[].class || isTaintInfoStoreFieldsDisabled) {
            backingStore.put(object, taintInfo);
        } else
            FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TaintInfoStore.class,
                    "Trying to taint object of unexpected type " + clazz.getName(),
                    null);
    }

    public static int size() {
        return backingStore.size();
    }

    public static void clear() {
        backingStore.clear();
    }
}
