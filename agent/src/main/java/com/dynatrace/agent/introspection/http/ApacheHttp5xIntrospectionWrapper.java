/*
 * Supplies the static entry points that instrumented client code calls, one per hook, each
 * guarding and then delegating to a single shared ApacheHttp5xIntrospection. Every entry point
 * casts the raw trace tag and, in debug mode, traces the call. It then runs its guard checks in a
 * fixed order and only calls the delegate once beginIntrospection succeeds. A local flag records
 * that success, so finally calls endIntrospection once per successful begin and never without one.
 * Throwables are logged and passed to rethrowIfNecessary; the two long-returning hooks then return
 * the mask with this sensor's flag removed and FLAG_ABORTED set. The two CaptureHeaders methods
 * carry no @IntrospectionCall and are called back from the delegate's exit and exception paths.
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

public final class ApacheHttp5xIntrospectionWrapper {
    /**
     * Shared static state, set up at class load; the logging prefix and utils are both derived
     * from this sensor.
     */
    private static final Sensor sensor = HttpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * One instance serves every call on every thread.
     */
    private static final ApacheHttp5xIntrospection originalIntrospection = new ApacheHttp5xIntrospection();

    private ApacheHttp5xIntrospectionWrapper() {
        // The class is used only through its static methods.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long HttpClient5xExecuteEnter(
            long sensors,
            Object traceTag,
            int serialNo,
            Object httpHost,
            Object httpRequest) {
        // Declared outside the try so the catch can log the tag, even when the cast failed or it
        // is null.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // A wrong type throws ClassCastException here, which the catch below logs.
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xExecuteEnter", tag, serialNo);
            }
            // A null request returns the mask with this sensor's flag removed, while the flag,
            // null-tag and link-area guards below return it unchanged.
            if (httpRequest == null) {
                utils.logFailedNullCheck("httpRequest");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }
            if (tag == null) {
                return sensors;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }
            // A failed begin also drops the sensor flag, and beganIntrospection stays false, so
            // finally does not call endIntrospection.
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection.HttpClient5xExecuteEnter(tag, serialNo, httpHost, httpRequest);
            // The delegate's result, such as OFF for an unparsable URI, is turned into the
            // returned mask here.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xExecuteEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // Example: with the sensor flag set in sensors, the result has that flag cleared and
            // FLAG_ABORTED added.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // Only true after beginIntrospection succeeded, at which point tag is known to be
            // non-null.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void HttpClient5xExecuteExit(
            long sensors,
            Object traceTag,
            int serialNo,
            Object httpRequest,
            Object httpResponse) {
        TraceTag tag = null;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xExecuteExit", tag, serialNo);
            }
            // Only the tag is checked before delegating, so leaveEntryPoint runs even for a null
            // response; the request and response are null-checked later, in the capture method.
            if (tag == null) {
                return;
            }
            originalIntrospection.HttpClient5xExecuteExit(sensors, tag, serialNo, httpRequest, httpResponse);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xExecuteExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Reached from ApacheHttp5xIntrospection.HttpClient5xExecuteExit, after leaveEntryPoint
     * returned true.
     */
    public static void HttpClient5xExecuteExitCaptureHeaders(
            long sensors,
            Object traceTag,
            int serialNo,
            Object httpRequest,
            Object httpResponse) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xExecuteExitCaptureHeaders", tag, serialNo);
            }
            if (httpRequest == null) {
                utils.logFailedNullCheck("httpRequest");
                return;
            }
            // A null response ends the capture before any response code is set on the sensor
            // state.
            if (httpResponse == null) {
                utils.logFailedNullCheck("httpResponse");
                return;
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            // This sub-path guard is absent from the execute enter hook but used by every later
            // stage.
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.HttpClient5xExecuteExitCaptureHeaders(tag, serialNo, httpRequest, httpResponse);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xExecuteExitCaptureHeaders", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void HttpClient5xExecuteException(
            long sensors,
            Object traceTag,
            int serialNo,
            Object httpRequest) {
        TraceTag tag = null;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xExecuteException", tag, serialNo);
            }
            if (tag == null) {
                return;
            }
            originalIntrospection.HttpClient5xExecuteException(sensors, tag, serialNo, httpRequest);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xExecuteException", tag, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Reached from ApacheHttp5xIntrospection.HttpClient5xExecuteException; it takes no response
     * because the call ended with an exception.
     */
    public static void HttpClient5xExecuteExceptionCaptureHeaders(
            long sensors,
            Object traceTag,
            int serialNo,
            Object httpRequest) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xExecuteExceptionCaptureHeaders", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.HttpClient5xExecuteExceptionCaptureHeaders(tag, serialNo, httpRequest);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xExecuteExceptionCaptureHeaders", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Applies the same guards as the execute enter hook plus the sub-path check, and returns the
     * updated mask.
     */
    @IntrospectionCall
    public static long HttpClient5xHttpRequestExecutorEnter(
            long sensors,
            Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xHttpRequestExecutorEnter", tag);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }
            if (tag == null) {
                return sensors;
            }
            if (!utils.checkSubPathStarted(tag)) {
                return sensors;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }
            if (!utils.beginIntrospection(tag)) {
                // Only a failed begin drops the sensor flag; the earlier guards leave the mask
                // unchanged.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection.HttpClient5xHttpRequestExecutorEnter(tag);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xHttpRequestExecutorEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Has to run before HttpClient5xHttpRequestExecutorExit, because it opens the link insertion
     * area that the exit closes.
     */
    @IntrospectionCall
    public static void HttpClient5xHttpRequestExecutorInsertLink(
            long sensors,
            Object traceTag,
            int serialNo,
            Object httpRequest) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xHttpRequestExecutorInsertLink", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.HttpClient5xHttpRequestExecutorInsertLink(tag, serialNo, httpRequest);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xHttpRequestExecutorInsertLink", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void HttpClient5xHttpRequestExecutorExit(
            long sensors,
            Object traceTag,
            int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ApacheHttp5xIntrospection.class, "HttpClient5xHttpRequestExecutorExit", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            // Unlike the other guarded hooks, this one does not call checkLinkInsertionArea before
            // reaching endLinkInsertionArea.
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.HttpClient5xHttpRequestExecutorExit(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("ApacheHttp5xIntrospection.HttpClient5xHttpRequestExecutorExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
