/*
 * Static entry points for the Akka HTTP client hooks, each guarding one call before delegating to
 * a shared AkkaHttpClientIntrospection instance. Every hook casts the opaque trace tag, traces the
 * call in debug mode, then runs early-exit checks on the sensor mask, the tag, and usually the
 * started sub-path before beginning introspection and delegating. Any Throwable is logged and
 * handed to rethrowIfNecessary; if that returns, the hook returns a fallback so the instrumented
 * call proceeds. A finally block ends introspection only when it was begun, keeping begin and end
 * paired.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class AkkaHttpClientIntrospectionWrapper {

    /**
     * Static fields initialize in textual order, so this must stay above LOGGING_PREFIX and utils,
     * which read it during class initialization.
     */
    private static final Sensor sensor = HttpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * One instance serves every hook in this class; the wrappers pass it no state besides the
     * arguments of each call.
     */
    private static final AkkaHttpClientIntrospection originalIntrospection = new AkkaHttpClientIntrospection();

    /**
     * Throwing here also defeats reflective instantiation, which a private constructor alone would
     * not stop.
     */
    private AkkaHttpClientIntrospectionWrapper() {
        // Private constructor to prevent instantiation.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Returns the sensor bit mask rather than a value. A null request or a refused
     * beginIntrospection returns the mask with this sensor's flag cleared, while a missing flag or
     * tag returns it untouched.
     */
    @IntrospectionCall
    public static long SingleRequestBeforeDefaultEnter(
            final long sensors,
            final Object traceTag,
            final int serialNo,
            final Object request
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // A wrong argument type throws ClassCastException here, which the catch below handles
            // with tag still null.
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "SingleRequestBeforeDefaultEnter", tag, serialNo);
            }
            // This null check runs before the flag check, so a null request is logged even when
            // the sensor flag is already off.
            if (request == null) {
                utils.logFailedNullCheck("request");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            if (!utils.checkSensorFlag(sensors)) {return sensors;}
            if (tag == null) {return sensors;}
            if (!utils.beginIntrospection(tag)) {return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());}
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection.SingleRequestBeforeDefaultEnter(tag, serialNo, request);
            // The mask comes back through handleIntrospectionResult, which combines the
            // introspection result with the incoming sensors.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);

        } catch (final Throwable ex) {
            utils.logException("AkkaHttpClientIntrospection.SingleRequestBeforeDefaultEnter", tag, ex);
            // If rethrowIfNecessary returns normally, control falls through to the fallback mask
            // below instead of propagating the error.
            utils.rethrowIfNecessary(ex);
            // Sensor flag removed and the hook-failure bit set
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // Runs after every return path; the flag guarantees tag is non-null and
            // beginIntrospection succeeded, so ending is never unpaired.
            if (beganIntrospection) {tag.endIntrospection();}
        }
    }

    /**
     * Returns the request to use: the introspection's result when all checks pass, otherwise the
     * original request unchanged. Unlike the before hook, this one also requires a started
     * sub-path.
     */
    @IntrospectionCall
    public static Object SingleRequestAfterDefaultEnter(
            final long sensors,
            final Object traceTag,
            final int serialNo,
            final Object request
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "SingleRequestAfterDefaultEnter", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {return request;}
            if (tag == null) {return request;}
            if (!utils.checkSubPathStarted(tag)) {return request;}
            if (!utils.beginIntrospection(tag)) {return request;}
            beganIntrospection = true;
            Object retVal = originalIntrospection.SingleRequestAfterDefaultEnter(tag, serialNo, request);
            // The delegate may return a different request object, which then replaces the original
            // in the instrumented call.
            return retVal;

        } catch (final Throwable ex) {
            utils.logException("AkkaHttpClientIntrospection.SingleRequestAfterDefaultEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // On failure the untouched request is returned so the client call continues as if
            // uninstrumented.
            return request;
        } finally {
            if (beganIntrospection) {tag.endIntrospection();}
        }
    }

    /**
     * Hook for the Java API exit; the completion stage is returned unchanged on any skipped check
     * or failure, otherwise the introspection may return a replacement.
     */
    @IntrospectionCall
    public static Object JavaSingleRequestExit(
            final long sensors,
            final Object traceTag,
            final int serialNo,
            final Object responseCompletionStage
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "JavaSingleRequestExit", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {return responseCompletionStage;}
            if (tag == null) {return responseCompletionStage;}
            if (!utils.checkSubPathStarted(tag)) {return responseCompletionStage;}
            if (!utils.beginIntrospection(tag)) {return responseCompletionStage;}
            beganIntrospection = true;
            Object retVal = originalIntrospection.JavaSingleRequestExit(tag, serialNo, responseCompletionStage);
            return retVal;

        } catch (final Throwable ex) {
            utils.logException("AkkaHttpClientIntrospection.JavaSingleRequestExit", tag, ex);
            utils.rethrowIfNecessary(ex);
            return responseCompletionStage;
        } finally {
            if (beganIntrospection) {tag.endIntrospection();}
        }
    }

    /**
     * Scala API counterpart of JavaSingleRequestExit, with the response future as the pass-through
     * value.
     */
    @IntrospectionCall
    public static Object ScalaSingleRequestExit(
            final long sensors,
            final Object traceTag,
            final int serialNo,
            final Object responseFuture
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "ScalaSingleRequestExit", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {return responseFuture;}
            if (tag == null) {return responseFuture;}
            if (!utils.checkSubPathStarted(tag)) {return responseFuture;}
            if (!utils.beginIntrospection(tag)) {return responseFuture;}
            beganIntrospection = true;
            Object retVal = originalIntrospection.ScalaSingleRequestExit(tag, serialNo, responseFuture);
            return retVal;

        } catch (final Throwable ex) {
            utils.logException("AkkaHttpClientIntrospection.ScalaSingleRequestExit", tag, ex);
            utils.rethrowIfNecessary(ex);
            return responseFuture;
        } finally {
            if (beganIntrospection) {tag.endIntrospection();}
        }
    }

    /**
     * Forwards the thrown exception to the introspection; it has no return value, so a skipped
     * check or failure simply returns.
     */
    @IntrospectionCall
    public static void SingleRequestException(
            final long sensors,
            final Object traceTag,
            final Throwable exception
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "SingleRequestException", tag);
            }
            // No serial number reaches this hook, so the delegate receives only the tag and the
            // exception.
            if (!utils.checkSensorFlag(sensors)) {return;}
            if (tag == null) {return;}
            if (!utils.checkSubPathStarted(tag)) {return;}
            if (!utils.beginIntrospection(tag)) {return;}
            beganIntrospection = true;
            originalIntrospection.SingleRequestException(tag, exception);

        } catch (final Throwable ex) {
            utils.logException("AkkaHttpClientIntrospection.SingleRequestException", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {tag.endIntrospection();}
        }
    }

    /**
     * Runs without the sensor flag, tag, sub-path or begin/end checks, so it reaches the delegate
     * whenever the hook fires. The raw tag object is passed through without a cast.
     */
    @IntrospectionCall
    public static void SingleRequestCleanUp(
            final Object tagO,
            final int serialNo
    ) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "SingleRequestCleanUp", null, serialNo);
            }
            originalIntrospection.SingleRequestCleanUp(tagO, serialNo);

        } catch (final Throwable ex) {
            // No tag is cast in this hook, so the log entry carries null in its place.
            utils.logException("AkkaHttpClientIntrospection.SingleRequestCleanUp", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Returns the request, possibly replaced by the introspection, for header handling; every
     * early exit and failure returns the incoming request.
     */
    @IntrospectionCall
    public static Object HttpRequestHeaders(
            final long sensors,
            final Object traceTag,
            final Object request
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AkkaHttpClientIntrospection.class,
                        "HttpRequestHeaders", tag);
            }
            // Checked before the sensor flag, so a null request is logged even when the sensor is
            // off; returning it yields null.
            if (request == null) {
                utils.logFailedNullCheck("request");
                return request;
            }
            if (!utils.checkSensorFlag(sensors)) {return request;}
            if (tag == null) {return request;}
            if (!utils.checkSubPathStarted(tag)) {return request;}
            if (!utils.beginIntrospection(tag)) {return request;}
            beganIntrospection = true;
            Object retVal = originalIntrospection.HttpRequestHeaders(tag, request);
            return retVal;

        } catch (final Throwable ex) {
            utils.logException("AkkaHttpClientIntrospection.HttpRequestHeaders", tag, ex);
            utils.rethrowIfNecessary(ex);
            return request;
        } finally {
            if (beganIntrospection) {tag.endIntrospection();}
        }
    }


}
