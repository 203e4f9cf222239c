/*
 * Each getField and setField overload, for String, StringBuilder and StringBuffer, passes its own
 * signature to abort, which reports the call and then throws, so none of them returns normally and
 * the return null lines only satisfy the compiler.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

public class FieldAccess {
    private FieldAccess() {}

    public static TaintInfo getField(String target) {
        abort("getField(String)");
        return null;
    }

    public static TaintInfo getField(StringBuilder target) {
        abort("getField(StringBuilder)");
        return null;
    }

    public static TaintInfo getField(StringBuffer target) {
        abort("getField(StringBuffer)");
        return null;
    }

    @SuppressWarnings("unused")
    public static void setField(String target, TaintInfo newValue) {
        abort("setField(String)");
    }

    @SuppressWarnings("unused")
    public static void setField(StringBuilder target, TaintInfo newValue) {
        abort("setField(StringBuilder)");
    }

    @SuppressWarnings("unused")
    public static void setField(StringBuffer target, TaintInfo newValue) {
        abort("setField(StringBuffer)");
    }

    /**
     * The message is logged and submitted through the sensor's alert submitter before the
     * AssertionError is thrown, so the report goes out even though the caller's stack then
     * unwinds.
     */
    private static void abort(String source) {
        final String msg = "Unexpected call to " + source;
        FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(FieldAccess.class, msg, null);
        throw new AssertionError(msg);
    }
}
