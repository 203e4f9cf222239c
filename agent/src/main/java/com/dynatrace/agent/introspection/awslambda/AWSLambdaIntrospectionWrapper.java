package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 *
 * NOTE: DO NOT EDIT, Wrapper was generated.
 *
 */
public final class AWSLambdaIntrospectionWrapper {

    private static final Sensor sensor = AWSLambdaSensor.get();

    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final AWSLambdaIntrospection originalIntrospection = new AWSLambdaIntrospection();


    private AWSLambdaIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }


    @IntrospectionCall
    public static long IsTraceableRequest(long sensors, Object traceTag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AWSLambdaIntrospection.class, "IsTraceableRequest", tag, serialNo);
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

            if (!utils.beginIntrospection(tag)) {
                return (FlagUtil.removeFlags(sensors, sensor.getSensorFlag()));
            }
            beganIntrospection = true;

            IntrospectionResult retVal = originalIntrospection.IsTraceableRequest(tag, serialNo, client, request, context);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("AWSLambdaIntrospection.IsTraceableRequest", tag, ex);
            utils.rethrowIfNecessary(ex);
            // in any case not relevant to this sensor anymore
            return (FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }




    @IntrospectionCall
    public static void EnterClient(long sensors, Object traceTag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AWSLambdaIntrospection.class, "EnterClient", tag, serialNo);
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

            originalIntrospection.EnterClient(tag, serialNo, client, request, context);
        } catch (Throwable ex) {
            utils.logException("AWSLambdaIntrospection.EnterClient", tag, ex);
            utils.rethrowIfNecessary(ex);

        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }




    @IntrospectionCall
    public static Object ExitClient(long sensors, Object traceTag, int serialNo, Object response, AWSLambdaInstrumentationContext context) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AWSLambdaIntrospection.class, "ExitClient", tag, serialNo);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return response;
            }

            if (tag == null) {
                return response;
            }

            if (!utils.checkSubPathStarted(tag)) {
                return response;
            }

            if (!utils.beginIntrospection(tag)) {
                return response;
            }
            beganIntrospection = true;

            Object retVal = originalIntrospection.ExitClient(tag, serialNo, response, context);

            return retVal;
        } catch (Throwable ex) {
            utils.logException("AWSLambdaIntrospection.ExitClient", tag, ex);
            utils.rethrowIfNecessary(ex);

        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
        return response;
    }




    @IntrospectionCall
    public static void ExitClientOnException(long sensors, Object traceTag, int serialNo, Throwable throwable, AWSLambdaInstrumentationContext context) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AWSLambdaIntrospection.class, "ExitClientOnException", tag, serialNo);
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

            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.ExitClientOnException(tag, serialNo, throwable, context);
        } catch (Throwable ex) {
            utils.logException("AWSLambdaIntrospection.ExitClientOnException", tag, ex);
            utils.rethrowIfNecessary(ex);

        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }




    @IntrospectionCall
    public static void ClientExitOrExceptionLeaveEntryPointTracker(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AWSLambdaIntrospection.class, "ClientExitOrExceptionLeaveEntryPointTracker", tag, serialNo);
            }

            if (tag == null) {
                return;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.ClientExitOrExceptionLeaveEntryPointTracker(sensors, tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("AWSLambdaIntrospection.ClientExitOrExceptionLeaveEntryPointTracker", tag, ex);
            utils.rethrowIfNecessary(ex);

        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }




}
