/*
 * Records single primitive, boxed, object and array values into a trace tag's value-capturing
 * state, with one static hook per value kind. Each hook first logs a trace of its own call, then
 * passes the sensor mask, the untyped tag object and an anonymous delegate to the shared
 * singleton's introspect method. The delegate receives a TraceTag and writes the value under the
 * caller's index. A null boxed value, object or array is stored as a null entry instead of a typed
 * one. Objects and arrays are turned into strings bounded by the configured truncation limit, and
 * an optional accessor expression can pick a nested value first.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.util.DeepObjectAccess;
import com.dynatrace.agent.util.StringCapturing;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvokerInterface;

/**
 * Capture hooks for single values; each stores the value under its index in the tag's capturing
 * state, with a numeric type code next to integer and object values.
 */
public final class ValueCapturingIntrospection extends IntrospectionBase {

    /**
     * One shared instance serves all static hooks.
     */
    private static final ValueCapturingIntrospection instance = new ValueCapturingIntrospection();

    /**
     * Binds the base introspection to the default sensor; the static instance field is built with
     * this constructor when the class is initialized, so every hook works through that one sensor.
     */
    public ValueCapturingIntrospection() {
        super(DefaultSensor.get());
    }

    @IntrospectionCall
    public static void CaptureBoolean(
        long sensors,
        Object tagO,
        final short index,
        final boolean value) {

        // The trace call is made before introspect and does not depend on what the delegate later
        // does, so each hook invocation reaches it.
        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureBoolean");
        // The anonymous delegate reads index and value from the enclosing call, which is why those
        // parameters are declared final, while sensors and tagO go straight to introspect.
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // Booleans are stored as integer 1 or 0 with type code 1.
                tag.valueCapturingState.captureInteger(index, value ? 1 : 0, Constants.TYPE_BOOL);
            }
        });
    }

    @IntrospectionCall
    public static void CaptureBooleanBoxed(
        long sensors,
        Object tagO,
        final short index,
        final Boolean value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureBooleanBoxed");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // A null Boolean is recorded as a null entry, because unboxing it with
                // booleanValue() would throw a NullPointerException.
                if (value == null) {
                    tag.valueCapturingState.captureNull(index);
                } else {
                    // Uses the same true-to-1, false-to-0 encoding as CaptureBoolean, so boxed and
                    // primitive booleans read back identically.
                    tag.valueCapturingState.captureInteger(index, value.booleanValue() ? 1 : 0, Constants.TYPE_BOOL);
                }
            }
        });
    }

    @IntrospectionCall
    public static void CaptureChar(
        long sensors,
        Object tagO,
        final short index,
        final char value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureChar");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // The char widens to its UTF-16 code unit, so 'A' is stored as the integer 65
                // under the character type code.
                tag.valueCapturingState.captureInteger(index, value, Constants.TYPE_CHARACTER);
            }
        });
    }

    @IntrospectionCall
    public static void CaptureCharBoxed(
        long sensors,
        Object tagO,
        final short index,
        final Character value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureCharBoxed");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // Checked before charValue() for the same reason as the boxed boolean: unboxing
                // null would throw.
                if (value == null) {
                    tag.valueCapturingState.captureNull(index);
                } else {
                    // Matches CaptureChar: charValue() yields the code unit, so the euro sign is
                    // stored as 8364.
                    tag.valueCapturingState.captureInteger(index, value.charValue(), Constants.TYPE_CHARACTER);
                }
            }
        });
    }

    @IntrospectionCall
    public static void CaptureInt(
        long sensors,
        Object tagO,
        final short index,
        final int value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureInt");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // Shares captureInteger and the integer type code with CaptureLong, so a consumer
                // cannot tell from the entry whether the source was an int or a long.
                tag.valueCapturingState.captureInteger(index, value, Constants.TYPE_INTEGER);
            }
        });
    }

    @IntrospectionCall
    public static void CaptureLong(
        long sensors,
        Object tagO,
        final short index,
        final long value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureLong");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // int and long share type code 3, so both read back as the same integer kind.
                tag.valueCapturingState.captureInteger(index, value, Constants.TYPE_INTEGER);
            }
        });
    }

    @IntrospectionCall
    public static void CaptureIntegerBoxed(
        long sensors,
        Object tagO,
        final short index,
        final Number value) { // can be Integer, Long, etc...

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureIntegerBoxed");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // Null is handled first; otherwise longValue() below would throw on a missing
                // number.
                if (value == null) {
                    tag.valueCapturingState.captureNull(index);
                } else {
                    // Any Number is cut to a long here, so a boxed 2.7 would be stored as 2.
                    tag.valueCapturingState.captureInteger(index, value.longValue(), Constants.TYPE_INTEGER);
                }
            }
        });
    }

    @IntrospectionCall
    public static void CaptureFloat(
        long sensors,
        Object tagO,
        final short index,
        final float value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureFloat");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // Floats keep their own capture method instead of being widened to double, so the
                // stored entry still reflects float precision.
                tag.valueCapturingState.captureFloat(index, value);
            }
        });
    }

    @IntrospectionCall
    public static void CaptureDouble(
        long sensors,
        Object tagO,
        final short index,
        final double value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureDouble");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                tag.valueCapturingState.captureDouble(index, value);
            }
        });
    }

    @IntrospectionCall
    public static void CaptureFloatingBoxed(
        long sensors,
        Object tagO,
        final short index,
        final Number value) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureFloatingBoxed");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // Null goes first since the class checks below call getClass() on the value.
                if (value == null) {
                    tag.valueCapturingState.captureNull(index);
                } else if (value.getClass().equals(Double.class)) {
                    tag.valueCapturingState.captureDouble(index, value.doubleValue());
                } else if (value.getClass().equals(Float.class)) {
                    // floatValue() here returns the boxed float unchanged, since the value is
                    // known to be a Float.
                    tag.valueCapturingState.captureFloat(index, value.floatValue());
                } else {
                    // Thrown inside the delegate, so it surfaces through the introspection's own
                    // exception handling.
                    throw new Exception("Unexpected number class: " + value.getClass().getName());
                }
            }
        });
    }

    @IntrospectionCall
    public static void CaptureObject(
        long sensors,
        Object tagO,
        final short index,
        final Object value,
        final String deepObjectAccessor) {

        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureObject");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // A null object is recorded without touching the accessor, so the expression is
                // never evaluated against null.
                if (value == null) {
                    tag.valueCapturingState.captureNull(index);
                    // Returning here keeps null from reaching either string conversion below.
                    return;
                }
                // A non-empty accessor expression picks a nested value to capture instead of the
                // object itself.
                if (!StringUtils.isNullOrEmpty(deepObjectAccessor)) {
                    // getting specific field for string capturing
                    ReflectiveInvokerInterface<Object> reflectiveInvoker = DefaultSensor.get().getReflectiveInvoker();
                    // The accessor string is parsed again on every call and then evaluated against
                    // the captured object through the default sensor's reflective invoker.
                    Object evaluated = DeepObjectAccess.parseExpression(deepObjectAccessor).eval(value, reflectiveInvoker);
                    // The evaluated result, not the original object, is converted with the
                    // configured truncation limit and stored with the string type code.
                    tag.valueCapturingState.captureObject(
                        index,
                        StringCapturing.makeString(evaluated, Agent.getConfig().getStringTruncationLimit()),
                        Constants.TYPE_STRING
                    );
                } else {
                    // With a null or empty accessor the object itself is converted, under the same
                    // truncation limit and string type code as the accessor branch.
                    tag.valueCapturingState.captureObject(
                        index,
                        StringCapturing.makeString(value, Agent.getConfig().getStringTruncationLimit()),
                        Constants.TYPE_STRING
                    );
                }
            }
        });
    }

    @IntrospectionCall
    public static void CaptureArray(
            long sensors,
            Object tagO,
            final short index,
            final Object value) {

        // Takes the array as a plain Object, so arrays of any element type, primitive or
        // reference, go through this one hook.
        Logger.traceMethodCall(DefaultSensor.get(), ValueCapturingIntrospection.class, "CaptureArray");
        instance.introspect(sensors, tagO, new IntrospectionDelegate() {
            @Override
            public void run(TraceTag tag) throws Exception {
                // A null array reference gets a null entry, the same as the other nullable hooks.
                if (value == null) {
                    tag.valueCapturingState.captureNull(index);
                } else {
                    // makeArrayString renders the array's contents instead of the value's own
                    // toString, and the result is stored with the string type code like captured
                    // objects.
                    tag.valueCapturingState.captureObject(
                            index,
                            StringCapturing.makeArrayString(value, Agent.getConfig().getStringTruncationLimit()),
                            Constants.TYPE_STRING
                    );
                }
            }
        });
    }

}
