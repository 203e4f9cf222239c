/*
 * Forwards servlet request-body events from input streams and readers to one shared
 * ServletCloudEventsRequestBodyIntrospection instance, and wraps each call so that any Throwable
 * is logged and then handed to utils.rethrowIfNecessary. GetInputStream and GetReader take a
 * sensor bitmask and a trace tag. They pass through a chain of gating checks and bracket the
 * delegate call with beginIntrospection and endIntrospection on that tag. The read, skip and reset
 * hooks carry no tag and no gate, and pass the stream or reader and its context object straight
 * through. Every method shares the static sensor, logging prefix, utils and delegate, which are
 * built once when the class is initialized.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

import java.nio.CharBuffer;

/**
 * Methods in this class are generated.
*/
public final class ServletCloudEventsRequestBodyIntrospectionWrapper 
{    
    /**
     * Static fields initialize in textual order, and LOGGING_PREFIX and utils both read sensor, so
     * sensor must stay declared first or class initialization would fail on a null sensor.
     */
    private static final Sensor sensor = IncomingHttpCloudEventsSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final ServletCloudEventsRequestBodyIntrospection originalIntrospection = new ServletCloudEventsRequestBodyIntrospection();

    /**
     * The class exposes only static hooks, so it is never instantiated and the constructor throws
     * if reached.
     */
    private ServletCloudEventsRequestBodyIntrospectionWrapper()
    {
        throw new RuntimeException( "The constructor of generated Introspection Wrapper classes should never be called." );
    }

    @IntrospectionCall public static void GetInputStream( long sensors, Object traceTag, Object requestObj, Object inputStream )
    {
        // Both locals are declared outside the try so the catch and finally blocks can see them,
        // even when the cast below fails and tag is still null.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            // The debug trace runs before the gates, so a call is traced even when the sensor flag
            // or tag checks later skip it.
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "GetInputStream", tag);
            }

            // Gates run in this order and each returns early. The null check must come before the
            // two utils calls that take the tag, and endIntrospection is reached only when
            // beginIntrospection returned true.
            if (!utils.checkSensorFlag(sensors)) return;
            if (tag == null) return;
            if (!utils.checkLinkInsertionArea( tag )) return;
            if (!utils.beginIntrospection(tag)) return;
            // This is set only after a successful begin, so the finally block ends exactly the
            // introspections that were begun. When it is true, tag is known to be non-null.
            beganIntrospection = true;

            originalIntrospection.GetInputStream(tag, requestObj, inputStream);
        } catch (Throwable ex) {
            // The failing method name and tag are logged first, and whether the Throwable then
            // propagates to the instrumented code is left to rethrowIfNecessary.
            utils.logException("ServletCloudEventsRequestBodyIntrospection.GetInputStream", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // This runs after a normal return, after a delegate exception and after a rethrow, so
            // a begun introspection is always closed.
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * The per-read hooks pass null as the tag to the trace and log calls, and they rely on
     * contextObject for correlation rather than on a TraceTag.
     */
    @IntrospectionCall public static void InputStreamReadByte( Object inputStream, Object contextObject, int value )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "InputStreamReadByte", null);

            originalIntrospection.InputStreamReadByte(inputStream, contextObject, value);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.InputStreamReadByte", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * numBytesRead is forwarded unchanged, with no range or negative-value check in this layer.
     */
    @IntrospectionCall public static void InputStreamReadByteArray( Object inputStream, Object contextObject, byte[] value, int numBytesRead )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "InputStreamReadByteArray", null);

            originalIntrospection.InputStreamReadByteArray(inputStream, contextObject, value, numBytesRead);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.InputStreamReadByteArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * offset and numBytesRead are forwarded as given, and how they map onto value is decided by
     * the delegate.
     */
    @IntrospectionCall public static void InputStreamReadByteArrayOffsetLength( Object inputStream, Object contextObject, byte[] value, int offset, int numBytesRead )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "InputStreamReadByteArrayOffsetLength", null);

            originalIntrospection.InputStreamReadByteArrayOffsetLength(inputStream, contextObject, value, offset, numBytesRead);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.InputStreamReadByteArrayOffsetLength", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The skip hook receives no count, only the stream and its context object.
     */
    @IntrospectionCall public static void InputStreamSkip( Object inputStream, Object contextObject )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "InputStreamSkip", null);

            originalIntrospection.InputStreamSkip(inputStream, contextObject);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.InputStreamSkip", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Reset gets the same treatment as skip, with no gating and only a log-and-maybe-rethrow
     * around the delegate.
     */
    @IntrospectionCall public static void InputStreamReset( Object inputStream, Object contextObject )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "InputStreamReset", null);

            originalIntrospection.InputStreamReset(inputStream, contextObject);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.InputStreamReset", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Mirrors GetInputStream for the character path, with the same gate order and the same
     * begin/end pairing on the tag.
     */
    @IntrospectionCall public static void GetReader( long sensors, Object traceTag, Object requestObj, Object reader )
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "GetReader", tag);
            }

            if (!utils.checkSensorFlag(sensors)) return;
            if (tag == null) return;
            if (!utils.checkLinkInsertionArea( tag )) return;
            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;

            originalIntrospection.GetReader(tag, requestObj, reader);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.GetReader", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * value is forwarded as the int the reader produced, without interpretation here.
     */
    @IntrospectionCall public static void ReaderRead( Object reader, Object contextObject, int value )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "ReaderRead", null);

            originalIntrospection.ReaderRead(reader, contextObject, value);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.ReaderRead", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Character-array reads forward offset and numCharsRead untouched, matching the byte-array
     * variant.
     */
    @IntrospectionCall public static void ReaderReadCharArrayOffsetLength( Object reader, Object contextObject, char[] value, int offset, int numCharsRead )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "ReaderReadCharArrayOffsetLength", null);

            originalIntrospection.ReaderReadCharArrayOffsetLength(reader, contextObject, value, offset, numCharsRead);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.ReaderReadCharArrayOffsetLength", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The CharBuffer is passed through as is, and this wrapper does not read or move its position.
     */
    @IntrospectionCall public static void ReaderReadCharBuffer( Object reader, Object contextObject, CharBuffer buffer, int numCharsRead )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "ReaderReadCharBuffer", null);

            originalIntrospection.ReaderReadCharBuffer(reader, contextObject, buffer, numCharsRead);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.ReaderReadCharBuffer", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * line is forwarded without a null check in this layer.
     */
    @IntrospectionCall public static void ReaderReadLine( Object reader, Object contextObject, String line )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "ReaderReadLine", null);

            originalIntrospection.ReaderReadLine(reader, contextObject, line);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.ReaderReadLine", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Like InputStreamSkip, this hook carries no skip count.
     */
    @IntrospectionCall public static void ReaderSkip( Object reader, Object contextObject )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "ReaderSkip", null);

            originalIntrospection.ReaderSkip(reader, contextObject);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.ReaderSkip", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * This is the last reader hook, and it has the same ungated forward-and-log shape as the
     * others.
     */
    @IntrospectionCall public static void ReaderReset( Object reader, Object contextObject )
    {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, ServletCloudEventsRequestBodyIntrospection.class, "ReaderReset", null);

            originalIntrospection.ReaderReset(reader, contextObject);
        } catch (Throwable ex) {
            utils.logException("ServletCloudEventsRequestBodyIntrospection.ReaderReset", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }
}
