/*
 * Static entry points that instrumented OkHttp call sites invoke with a sensor bitmask and a trace
 * tag, each forwarding to one shared OkHttpIntrospection instance after a chain of guard checks.
 * Every method returns early when the tag is null or checkLinkInsertionArea rejects it, and calls
 * beginIntrospection before delegating; endIntrospection runs in finally only if that begin
 * succeeded. Some methods also null-check an argument, the sensor flag or the started sub-path.
 * Enter methods return a sensors value with this sensor's flag removed when they skip or fail, and
 * FLAG_ABORTED added after an exception. Caught throwables are logged and handed to
 * rethrowIfNecessary; any that are not rethrown do not leave the method.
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

/** Instrumentation wrapper class delegating OkHttp pointcuts to {@link OkHttpIntrospection}. */
public final class OkHttpIntrospectionWrapper {

    /**
     * Static initializers run top to bottom, so sensor must stay first: LOGGING_PREFIX and utils
     * both read it during class initialization.
     */
    private static final Sensor sensor = HttpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * One instance serves every call from every thread.
     */
    private static final OkHttpIntrospection originalIntrospection = new OkHttpIntrospection();

    /**
     * Throwing here makes the class usable only through its static methods.
     */
    private OkHttpIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Returns the sensors mask for later hooks: unchanged when this sensor's flag is not set or
     * the tag is null, flag removed when thisCall is null or beginIntrospection fails, otherwise
     * whatever handleIntrospectionResult derives from the introspection result.
     */
    @IntrospectionCall
    public static long RealCallExecuteEnter(long sensors, Object traceTag, int serialNo, Object thisCall) {

        // Declared outside the try so that catch can log the tag and finally can end introspection
        // on it.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "RealCallExecuteEnter", tag, serialNo);

            // Runs before the sensor flag check, so a null call clears the flag even when it was
            // already absent; removing a missing flag leaves the mask as it was.
            if (thisCall == null) {
                utils.logFailedNullCheck("thisCall");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            if (!utils.checkSensorFlag(sensors)) return sensors;
            if (tag == null) return sensors;
            // No check if the sub-path was started is done here.
            if (!utils.checkLinkInsertionArea(tag)) return sensors;

            // A refused begin clears this sensor's flag rather than returning the mask untouched.
            if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection.RealCallExecuteEnter(tag, serialNo, thisCall);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.RealCallExecuteEnter", tag, ex);
            // If rethrowIfNecessary returns normally, the exception is swallowed and the aborted
            // mask below is returned instead.
            utils.rethrowIfNecessary(ex);
            // the high flag bit marks that an exception occurred
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // Guarded so that a begin that failed or never ran is not paired with an end.
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * Stricter than the enter hook: it also requires the sub-path to have been started before
     * delegating.
     */
    @IntrospectionCall
    public static void RealCallExecuteInsertLink(long sensors, Object traceTag) {

        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "RealCallExecuteInsertLink", tag);

            if (!utils.checkSensorFlag(sensors)) return;
            if (tag == null) return;
            if (!utils.checkSubPathStarted(tag)) return;
            if (!utils.checkLinkInsertionArea(tag)) return;

            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;
            originalIntrospection.RealCallExecuteInsertLink(tag);
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.RealCallExecuteInsertLink", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * Applies the same guards as the link insertion hook; a null response skips everything after
     * it has been logged.
     */
    @IntrospectionCall
    public static void RealCallExecuteExit(long sensors, Object traceTag, Object returnResponse) {

        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "RealCallExecuteExit", tag);

            if (returnResponse == null) {
                utils.logFailedNullCheck("returnResponse");
                return;
            }

            if (!utils.checkSensorFlag(sensors)) return;
            if (tag == null) return;
            if (!utils.checkSubPathStarted(tag)) return;
            if (!utils.checkLinkInsertionArea(tag)) return;

            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;
            originalIntrospection.RealCallExecuteExit(tag, returnResponse);
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.RealCallExecuteExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * Runs even when this sensor's flag is not set, and passes the raw sensors mask on so the
     * introspection can inspect it itself.
     */
    @IntrospectionCall
    public static void RealCallExecuteException(long sensors, Object traceTag) {

        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "RealCallExecuteException", tag);

            //sensors flag check skipped intentionally
            if (tag == null) return;
            if (!utils.checkLinkInsertionArea(tag)) return;
            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;
            originalIntrospection.RealCallExecuteException(sensors, tag);
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.RealCallExecuteException", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * Mirrors RealCallExecuteEnter without the null argument check: flag absent or null tag
     * returns the mask unchanged, a refused begin clears the flag, and an exception also adds
     * FLAG_ABORTED.
     */
    @IntrospectionCall
    public static long HttpCodecWriteRequestHeadersEnter(long sensors, Object traceTag) {

        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "HttpCodecWriteRequestHeadersEnter", tag);

            //Do not check if subPath was started.

            if (!utils.checkSensorFlag(sensors)) return sensors;
            if (tag == null) return sensors;
            if (!utils.checkLinkInsertionArea(tag)) return sensors;

            if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection.HttpCodecWriteRequestHeadersEnter(tag);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.HttpCodecWriteRequestHeadersEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // the high flag bit marks that an exception occurred
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * Takes no sensors mask, so only the tag and link insertion area gate the delegation.
     */
    @IntrospectionCall
    public static void HttpCodecWriteRequestHeadersExit(Object traceTag) {

        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "HttpCodecWriteRequestHeadersExit", tag);

            //Sensor flag and subPathStarted checks are skipped intentionally.

            if (tag == null) return;
            if (!utils.checkLinkInsertionArea(tag)) return;

            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;
            originalIntrospection.HttpCodecWriteRequestHeadersExit(tag);
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.HttpCodecWriteRequestHeadersExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    /**
     * Returns the headers object the caller continues with: the introspection's return value
     * replaces it only after every guard passes; on any skip the original headers come back.
     */
    @IntrospectionCall
    public static Object RequestHeadersExit(long sensors, Object traceTag, Object returnHeaders) {

        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, OkHttpIntrospection.class,
                    "RequestHeadersExit", tag);

            if (returnHeaders == null) {
                utils.logFailedNullCheck("returnHeaders");
                return returnHeaders;
            }

            if (!utils.checkSensorFlag(sensors)) return returnHeaders;
            if (tag == null) return returnHeaders;
            //no check if subPath was started beforehand intended.
            if (!utils.checkLinkInsertionArea(tag)) return returnHeaders;

            if (!utils.beginIntrospection(tag)) return returnHeaders;
            beganIntrospection = true;
            // The value from the introspection is returned as is, without a null check.
            Object retVal = originalIntrospection.RequestHeadersExit(tag, returnHeaders);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("OkHttpIntrospection.RequestHeadersExit", tag, ex);
            utils.rethrowIfNecessary(ex);
            // After a swallowed exception the caller still receives the untouched original
            // headers.
            return returnHeaders;
        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }
}
