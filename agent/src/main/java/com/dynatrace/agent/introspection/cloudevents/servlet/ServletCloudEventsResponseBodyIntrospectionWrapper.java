package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

import java.util.Locale;

/**
 * Wraps the calls into {@link ServletCloudEventsResponseBodyIntrospection}, checking the sensor and trace tag
 * state first and logging any failure of the introspection.
 * */
public final class ServletCloudEventsResponseBodyIntrospectionWrapper {

    /**
     * Static fields initialise in textual order, so this must stay first: LOGGING_PREFIX and utils
     * both read it, and moving them above it would hit a null sensor during class initialisation.
     */
    private static final Sensor sensor = IncomingHttpCloudEventsSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /**
     * One shared instance serves every static entry point below, so it holds no state for any
     * single call.
     */
    private static final IntrospectionUtils utils =
            new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * The wrapped introspection is one shared instance, reached only through the static methods of
     * this class.
     */
    private static final
    ServletCloudEventsResponseBodyIntrospection originalIntrospection = new ServletCloudEventsResponseBodyIntrospection();

    /**
     * Every member is static and reached directly by the instrumentation, so an instance is never
     * needed; the throw turns any accidental construction into an immediate failure.
     */
    private ServletCloudEventsResponseBodyIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

    /**
     * Gated entry point. The checks run in order and any failed check returns without touching the
     * response. The last check, beginIntrospection, opens a section that the finally block must
     * close.
     */
    @IntrospectionCall
    public static void SetContentLength(long sensors, Object traceTag, Object responseObj, int contentLength) {
        // Declared outside the try so that the catch and finally blocks can read it. It stays null
        // if the cast below fails, and the exception is then logged without a tag.
        TraceTag tag = null;
        // Set only after beginIntrospection succeeds. Early returns before that point must not
        // call endIntrospection, because nothing was begun.
        boolean beganIntrospection = false;

        try {
            // A caller passing an object that is not a TraceTag gets a ClassCastException here.
            // The catch below absorbs it like any other failure.
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "SetContentLength", tag);
            }
            // 1) check if the Sensor should be considered
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            // 2) check if a TraceTag is passed as argument
            if (tag == null) {
                return;
            }
            // 3) check if the link relevant area is active
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            // 4) check if this introspection should be done at all
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.SetContentLength(responseObj, contentLength);

        } catch (Throwable ex) {
            // Failures are caught as Throwable so the introspection does not disturb the
            // instrumented application by default. Only what rethrowIfNecessary chooses to rethrow
            // gets out.
            utils.logException("ServletCloudEventsResponseBodyIntrospection.SetContentLength", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // Guarded by the flag, so endIntrospection is only reached after a successful begin.
            // The tag is non-null at that point, because begin could not have run on a null tag.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same gating as SetContentLength, for the long-valued variant. The value is passed on
     * unchanged as a long.
     */
    @IntrospectionCall
    public static void SetContentLengthLong(long sensors, Object traceTag, Object responseObj, long contentLength) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "SetContentLengthLong", tag);
            }
            // 1) check if the Sensor should be considered
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            // 2) check if a TraceTag is passed as argument
            if (tag == null) {
                return;
            }
            // 3) check if the link relevant area is active
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            // 4) check if this introspection should be done at all
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.SetContentLengthLong(responseObj, contentLength);

        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.SetContentLengthLong", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same gating as SetContentLength. It hands both the response and the stream it returned to
     * the introspection.
     */
    @IntrospectionCall
    public static void GetOutputStream(long sensors, Object traceTag, Object responseObj, Object outputStream) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "GetOutputStream", tag);
            }
            // 1) check if the Sensor should be considered
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            // 2) check if a TraceTag is passed as argument
            if (tag == null) {
                return;
            }
            // 3) check if the link relevant area is active
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            // 4) check if this introspection should be done at all
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.GetOutputStream(responseObj, outputStream);

        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.GetOutputStream", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same gating as the methods above. Unlike them, it also passes the tag on to the
     * introspection.
     */
    @IntrospectionCall
    public static void GetWriter(long sensors, Object traceTag, Object responseObj, Object printWriter) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "GetWriter", tag);
            }
            // 1) check if the Sensor should be considered
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            // 2) check if a TraceTag is passed as argument
            if (tag == null) {
                return;
            }
            // 3) check if the link relevant area is active
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            // 4) check if this introspection should be done at all
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            // This is the only gated call that forwards the tag, while the other gated calls pass
            // only the response and value.
            originalIntrospection.GetWriter(tag, responseObj, printWriter);

        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.GetWriter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Stream and writer hooks have no sensor flags or tag. They skip checks 1 to 4 and never begin
     * or end an introspection section, so any gating is left to the wrapped introspection.
     */
    @IntrospectionCall
    public static void OutputStreamWriteByte(Object outputStream, Object contextObject, int value) {
        try {
            if (sensor.isDebug()) {
                // No tag exists on this path, so the trace and the exception log both get null.
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamWriteByte", null);
            }
            // The single byte arrives as an int, as with OutputStream.write(int), and is passed on
            // unchanged.
            originalIntrospection.OutputStreamWriteByte(outputStream, contextObject, value);
        } catch (Throwable ex) {
            // As in the gated methods, failures are logged and then swallowed unless
            // rethrowIfNecessary decides otherwise.
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamWriteByte", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamWriteByteArray(Object outputStream, Object contextObject, byte[] value) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamWriteByteArray", null);
            }
            originalIntrospection.OutputStreamWriteByteArray(outputStream, contextObject, value);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamWriteByteArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamWriteByteArrayOffsetLength(
            Object outputStream,
            Object contextObject,
            byte[] value,
            int offset,
            int length
    ) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamWriteByteArrayOffsetLength", null);
            }
            // Offset and length are forwarded unchecked. Any bounds checking is left to the
            // wrapped introspection.
            originalIntrospection.OutputStreamWriteByteArrayOffsetLength(outputStream, contextObject, value, offset, length);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamWriteByteArrayOffsetLength", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@code ServletOutputStream.print(String)}.
     * @param outputStream output stream
     * @param contextObject context object
     * @param value the value to print
     * @param addNewLine if a new-line character should be added after the String
     */
    @IntrospectionCall
    public static void OutputStreamPrintString(Object outputStream, Object contextObject, String value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintString", null);
            }
            // The flag tells the introspection whether the call came from print or println. Both
            // forms share this one entry point.
            originalIntrospection.OutputStreamPrintString(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamPrintBoolean(Object outputStream, Object contextObject, boolean value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintBoolean", null);
            }
            originalIntrospection.OutputStreamPrintBoolean(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintBoolean", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamPrintChar(Object outputStream, Object contextObject, char value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintChar", null);
            }
            originalIntrospection.OutputStreamPrintChar(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintChar", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamPrintInt(Object outputStream, Object contextObject, int value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintInt", null);
            }
            originalIntrospection.OutputStreamPrintInt(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintInt", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamPrintLong(Object outputStream, Object contextObject, long value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintLong", null);
            }
            originalIntrospection.OutputStreamPrintLong(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintLong", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamPrintFloat(Object outputStream, Object contextObject, float value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintFloat", null);
            }
            originalIntrospection.OutputStreamPrintFloat(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintFloat", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void OutputStreamPrintDouble(Object outputStream, Object contextObject, double value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintDouble", null);
            }
            originalIntrospection.OutputStreamPrintDouble(outputStream, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintDouble", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@code ServletOutputStream.println()}.
     * @param outputStream output stream
     * @param contextObject context object
     */
    @IntrospectionCall
    public static void OutputStreamPrintln(Object outputStream, Object contextObject) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "OutputStreamPrintln", null);
            }
            // The no-argument println has its own entry point, because there is no value to
            // forward.
            originalIntrospection.OutputStreamPrintln(outputStream, contextObject);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.OutputStreamPrintln", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    // ----------------------------------------
    // PrintWriter
    // ----------------------------------------

    /**
     * Interception for {@link PrintWriter#write(String, int, int)}.
     */
    @IntrospectionCall
    public static void PrintWriterWriteString(Object printWriter, Object contextObject, String value, int offset, int length) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterWriteString", null);
            }
            // Offset and length are forwarded as given, with no range check at this level.
            originalIntrospection.PrintWriterWriteString(printWriter, contextObject, value, offset, length);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterWriteString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#write(char[], int, int)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the char-array we write
     * @param offset the offset at which to start writing
     * @param length the amount of chars to write
     */
    @IntrospectionCall
    public static void PrintWriterWriteCharArray(Object printWriter, Object contextObject, char[] value, int offset, int length) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterWriteCharArray", null);
            }
            originalIntrospection.PrintWriterWriteCharArray(printWriter, contextObject, value, offset, length);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterWriteCharArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(char)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the char we write
     * @param addNewLine if a new-line character should be added after the char
     */
    @IntrospectionCall
    public static void PrintWriterPrintChar(Object printWriter, Object contextObject, int value, boolean addNewLine) {
        // The char arrives widened to an int, unlike OutputStreamPrintChar, which takes a char. It
        // is forwarded as that int.
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintChar", null);
            }
            originalIntrospection.PrintWriterPrintChar(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintChar", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(boolean)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the boolean we write
     * @param addNewLine if a new-line character should be added after the boolean
     */
    @IntrospectionCall
    public static void PrintWriterPrintBoolean(Object printWriter, Object contextObject, boolean value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintBoolean", null);
            }
            originalIntrospection.PrintWriterPrintBoolean(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintBoolean", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(int)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the int we write
     * @param addNewLine if a new-line character should be added after the int
     */
    @IntrospectionCall
    public static void PrintWriterPrintInt(Object printWriter, Object contextObject, int value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintInt", null);
            }
            originalIntrospection.PrintWriterPrintInt(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintInt", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(long)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the long we write
     * @param addNewLine if a new-line character should be added after the long
     */
    @IntrospectionCall
    public static void PrintWriterPrintLong(Object printWriter, Object contextObject, long value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintLong", null);
            }
            originalIntrospection.PrintWriterPrintLong(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintLong", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(float)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the float we write
     * @param addNewLine if a new-line character should be added after the float
     */
    @IntrospectionCall
    public static void PrintWriterPrintFloat(Object printWriter, Object contextObject, float value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintFloat", null);
            }
            originalIntrospection.PrintWriterPrintFloat(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintFloat", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(double)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the double we write
     * @param addNewLine if a new-line character should be added after the double
     */
    @IntrospectionCall
    public static void PrintWriterPrintDouble(Object printWriter, Object contextObject, double value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintDouble", null);
            }
            originalIntrospection.PrintWriterPrintDouble(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintDouble", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(String)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the value we write
     * @param addNewLine if a new-line character should be added after the value
     */
    @IntrospectionCall
    public static void PrintWriterPrintString(Object printWriter, Object contextObject, String value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintString", null);
            }
            originalIntrospection.PrintWriterPrintString(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(char[])}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the value we write
     * @param addNewLine if a new-line character should be added after the value
     */
    @IntrospectionCall
    public static void PrintWriterPrintCharArray(Object printWriter, Object contextObject, char[] value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintCharArray", null);
            }
            // The array reference is forwarded as-is, including when it is null.
            originalIntrospection.PrintWriterPrintCharArray(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintCharArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#print(Object)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the value we write
     * @param addNewLine if a new-line character should be added after the value
     */
    @IntrospectionCall
    public static void PrintWriterPrintObject(Object printWriter, Object contextObject, Object value, boolean addNewLine) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintObject", null);
            }
            // The object is handed over without conversion, so any string conversion is up to the
            // wrapped introspection.
            originalIntrospection.PrintWriterPrintObject(printWriter, contextObject, value, addNewLine);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintObject", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#println()}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     */
    @IntrospectionCall
    public static void PrintWriterPrintln(Object printWriter, Object contextObject) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintln", null);
            }
            originalIntrospection.PrintWriterPrintln(printWriter, contextObject);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintln", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#printf(String, Object...)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param format the format String
     * @param args the format arguments
     */
    @IntrospectionCall
    public static void PrintWriterPrintf(Object printWriter, Object contextObject, String format, Object[] args) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintf", null);
            }
            // The format arguments arrive as an already-built array, not as varargs, and are
            // forwarded as that array.
            originalIntrospection.PrintWriterPrintf(printWriter, contextObject, format, args);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintf", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#printf(Locale, String, Object...)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param locale the Locale to print with
     * @param format the format String
     * @param args the format arguments
     */
    @IntrospectionCall
    public static void PrintWriterPrintfLocale(Object printWriter, Object contextObject, Locale locale, String format, Object[] args) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterPrintfLocale", null);
            }
            // Same as PrintWriterPrintf, with the locale forwarded alongside the format and
            // arguments.
            originalIntrospection.PrintWriterPrintfLocale(printWriter, contextObject, locale, format, args);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterPrintfLocale", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#append(char)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the char we write
     */
    @IntrospectionCall
    public static void PrintWriterAppendChar(Object printWriter, Object contextObject, char value) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterAppendChar", null);
            }
            // This covers append(char), which writes a single character with no newline flag.
            originalIntrospection.PrintWriterAppendChar(printWriter, contextObject, value);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterAppendChar", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#append(CharSequence)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the CharSequence we write
     */
    @IntrospectionCall
    public static void PrintWriterAppendCharSequence(Object printWriter, Object contextObject, CharSequence value) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterAppendCharSequence", null);
            }
            // Overloaded with the five-argument version below. Both overloads log under the same
            // method name, so their traces cannot be told apart in the log.
            originalIntrospection.PrintWriterAppendCharSequence(printWriter, contextObject, value);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterAppendCharSequence", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Interception for {@link PrintWriter#append(CharSequence, int, int)}.
     * @param printWriter the PrintWriter we write to
     * @param contextObject the object to write to (e.g. an OutputStream)
     * @param value the CharSequence we write
     */
    @IntrospectionCall
    public static void PrintWriterAppendCharSequence(Object printWriter, Object contextObject, CharSequence value, int start, int end) {
        // Start and end are a range within the sequence, as in Appendable.append, not an offset
        // and length. For example, start 2 and end 5 selects three characters.
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsResponseBodyIntrospection.class, "PrintWriterAppendCharSequence", null);
            }
            // The range bounds are forwarded unchecked.
            originalIntrospection.PrintWriterAppendCharSequence(printWriter, contextObject, value, start, end);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsResponseBodyIntrospection.PrintWriterAppendCharSequence", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }
}
