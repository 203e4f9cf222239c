/*
 * Connects the instrumented OkHttp asynchronous call points to OkHttpAsyncIntrospection and guards
 * each hook so that an agent failure does not break the host call. Most hooks cast the opaque
 * trace tag, optionally trace the call, and run a fixed ladder of null, sensor-flag, tag and
 * link-insertion-area checks. They then bracket the delegate call between utils.beginIntrospection
 * and tag.endIntrospection. Enter hooks return a long sensor mask. It comes back unchanged when a
 * check only declines, and goes through FlagUtil.removeFlags with this sensor's flag on a null
 * argument or a refused begin. It is also OR-ed with FLAG_ABORTED when an exception is caught. All
 * hooks share the static sensor, utils and delegate instances.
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

public final class OkHttpAsyncIntrospectionWrapper {
    /**
     * Throws so the class can only be used through its static hooks.
     */
    private OkHttpAsyncIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper " +
                "classes should never be called.");
    }

    /**
     * Static initializers run in textual order: LOGGING_PREFIX reads sensor, and utils reads both,
     * so moving these declarations below their users would see null.
     */
    private static final Sensor sensor = HttpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils =
            new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * One delegate instance serves every call. The wrapper keeps no per-call state, so anything
     * carried between hooks has to live behind the TraceTag.
     */
    private static final OkHttpAsyncIntrospection originalIntrospection =
            new OkHttpAsyncIntrospection();
    @IntrospectionCall
    public static long RealCallEnqueueEnter(long sensors, Object traceTag,
                                                int serialNo, Object thisCall) {
        TraceTag tag = null;
        // Set to true only after beginIntrospection succeeds, so the finally block ends
        // introspection only on tags where it was actually begun.
        boolean beganIntrospection = false;
        try {
            // The cast is inside the try: a wrong type goes to the catch block with tag still
            // null, so the finally block does nothing.
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "RealCallEnqueueEnter", tag, serialNo);
            }

            if(thisCall == null)
            {
                utils.logFailedNullCheck("thisCall");
                // A missing call object is treated as a failure. The sensor's flag is stripped
                // from the mask instead of returning it unchanged.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            // The flag, tag and link-area checks only decline this hook. The caller's mask is
            // returned untouched, so later hooks still see the sensor enabled.
            if(!utils.checkSensorFlag(sensors))
            {
                return sensors;
            }

            if(tag == null) {
                return sensors;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            // A refused begin strips the flag, unlike the declining checks above.
            // beganIntrospection stays false, so endIntrospection is not called.
            if(!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection
                    .RealCallEnqueueEnter(tag, serialNo, thisCall);

            // The delegate's ON/OFF result is turned into the returned mask by utils, starting
            // from the incoming sensors value.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.RealCallEnqueueEnter", tag, ex);
            // If rethrowIfNecessary does not throw, the caller gets the mask with the sensor flag
            // removed and FLAG_ABORTED set.
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if(beganIntrospection) {
                // Runs on normal return, early return after begin, and exception alike, so every
                // successful begin is paired with an end.
                tag.endIntrospection();
            }
        }
    }
    /**
     * Void hook, so every rejection is a plain return with no mask to adjust. It is the only hook
     * that also requires checkSubPathStarted before inserting the link.
     */
    @IntrospectionCall
    public static void RealCallEnqueueInsertLink(long sensors, Object traceTag, Object thisCall, Object responseCallback) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "RealCallEnqueueInsertLink", tag);
            }

            if(thisCall == null) {
                utils.logFailedNullCheck("thisCall");
                return;
            }

            if (responseCallback == null) {
                utils.logFailedNullCheck("responseCallback");
                return;
            }

            if(!utils.checkSensorFlag(sensors)) {
                return;
            }

            if(tag == null) {
                return;
            }

            // Link insertion is skipped unless a sub path is already running on this tag.
            if(!utils.checkSubPathStarted(tag)) {
                return;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if(!utils.beginIntrospection(tag)) {
                return;
            }

            beganIntrospection = true;
            originalIntrospection.RealCallEnqueueInsertLink(tag, thisCall, responseCallback);
        } catch(Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.RealCallEnqueueInsertLink", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
    /**
     * Follows the same check ladder and mask rules as RealCallEnqueueEnter but without a serial
     * number; a null thisAsyncCall strips the sensor flag.
     */
    @IntrospectionCall
    public static long AsyncCallExecuteEnter(long sensors, Object traceTag, Object thisAsyncCall) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "AsyncCallExecuteEnter", tag);
            }

            if(thisAsyncCall == null)
            {
                utils.logFailedNullCheck("thisAsyncCall");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            if(!utils.checkSensorFlag(sensors))
            {
                return sensors;
            }

            if(tag == null) {
                return sensors;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if(!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection
                    .AsyncCallExecuteEnter(tag, thisAsyncCall);

            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.AsyncCallExecuteEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
    /**
     * Exit hook without a mask parameter, so there is no sensor-flag check. Only a null tag, the
     * link-insertion-area check or a refused begin skip the delegate.
     */
    @IntrospectionCall
    public static void AsyncCallExecuteExit(Object traceTag) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "AsyncCallExecuteExit", tag);
            }

            if(tag == null) {
                return;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if(!utils.beginIntrospection(tag)) {
                return;
            }

            beganIntrospection = true;
            originalIntrospection.AsyncCallExecuteExit(tag);
        } catch(Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.AsyncCallExecuteExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
    /**
     * Performs no checks and never begins introspection here. The raw Object tag and mask are
     * forwarded, and the delegate's mask is returned as is. The tag is never cast, so tracing and
     * logging pass a null TraceTag.
     */
    @IntrospectionCall
    public static long CallbackOnResponseEnter(long sensors,
                                                     Object traceTag,
                                                     int serialNo,
                                                     Object thisCallback,
                                                     Object response) {
        try {
            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "CallbackOnResponseEnter",
                        (TraceTag) null, serialNo);
            }

            long retVal = originalIntrospection.CallbackOnResponseEnter(sensors,
                    traceTag, serialNo, thisCallback, response);

            return retVal;
        } catch (Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.CallbackOnResponseEnter", (TraceTag) null, ex);
            utils.rethrowIfNecessary(ex);
            // On a caught exception this hook returns 0, not the flag-stripped, FLAG_ABORTED mask
            // that the other enter hooks return.
            return 0;
        }
    }

    /**
     * Takes a typed AsyncHttpApiCall instead of a raw object. Both asyncApi and response must be
     * non-null, otherwise the sensor flag is stripped before any tag checks.
     */
    public static long CallbackOnResponseEnterStartSubPath(long sensors, Object traceTag, int serialNo, OkHttpAsyncIntrospection.AsyncHttpApiCall asyncApi, Object response) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "CallbackOnResponseEnterStartSubPath", tag, serialNo);
            }

            if(asyncApi == null)
            {
                utils.logFailedNullCheck("asyncApi");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            if(response == null)
            {
                utils.logFailedNullCheck("response");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            if(!utils.checkSensorFlag(sensors))
            {
                return sensors;
            }

            if(tag == null) {
                return sensors;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if(!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection
                    .CallbackOnResponseEnterStartSubPath(tag, serialNo, asyncApi, response);

            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.CallbackOnResponseEnterStartSubPath", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
    /**
     * Failure counterpart of CallbackOnResponseEnter: an unchecked pass-through to the delegate
     * that returns 0 after a caught exception.
     */
    @IntrospectionCall
    public static long CallbackOnFailureEnter(long sensors,
                                                    Object traceTag,
                                                    int serialNo,
                                                    Object thisCallback,
                                                    Throwable t) {
        try {
            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "CallbackOnFailureEnter",
                        (TraceTag) null, serialNo);
            }

            long retVal = originalIntrospection.CallbackOnFailureEnter(sensors,
                    traceTag, serialNo, thisCallback, t);

            return retVal;
        } catch (Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.CallbackOnFailureEnter", (TraceTag) null, ex);
            utils.rethrowIfNecessary(ex);
            return 0;
        }
    }

    /**
     * Only asyncApi is null-checked here; t is forwarded to the delegate as given, even when null.
     * The rest of the ladder and the mask rules match CallbackOnResponseEnterStartSubPath.
     */
    public static long CallbackOnFailureEnterStartSubPath(long sensors,
                                                                Object traceTag,
                                                                int serialNo,
                                                                OkHttpAsyncIntrospection.AsyncHttpApiCall asyncApi,
                                                                Throwable t) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OkHttpAsyncIntrospection.class, "CallbackOnFailureEnterStartSubPath", tag, serialNo);
            }

            if(asyncApi == null)
            {
                utils.logFailedNullCheck("asyncApi");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            if(!utils.checkSensorFlag(sensors))
            {
                return sensors;
            }

            if(tag == null) {
                return sensors;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if(!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            IntrospectionResult retVal = originalIntrospection
                    .CallbackOnFailureEnterStartSubPath(tag, serialNo, asyncApi, t);

            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("OkHttpAsyncIntrospection.CallbackOnFailureEnterStartSubPath", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
