package com.dynatrace.agent.introspection.imssoapgatewaytagging;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Wrapper around {@link ImsSoapGatewayTaggingIntrospection}.
 */
public final class ImsSoapGatewayTaggingIntrospectionWrapper {

    /**
     * Sensor instance (needed to check the state of the agent)
     */
    private static final Sensor sensor = ImsSoapGatewayTaggingSensor.get();
    /**
     * Logging prefix of the sensor
     */
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /**
     * {@link IntrospectionUtils} of the sensor, used to call code which all sensors must call at the start and end of an introspection.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * The (non-static) instance of the original sensor, has to be used to execute the original methods
     */
    private static final ImsSoapGatewayTaggingIntrospection originalIntrospection = new ImsSoapGatewayTaggingIntrospection();

    /**
     * Private constructor to prevent instantiating.
     */
    private ImsSoapGatewayTaggingIntrospectionWrapper() {
        // Throwing guards against reflective instantiation as well; every entry point is static.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * This is the wrapper for the Original Introspection methods.

     * @param sensors Contains information about the current and parent transactions and sensors.

     * @param traceTag Tag of the method calling the original method
     * @param inputMessageImpl the IMS Connect input message
     * @see ImsSoapGatewayTaggingIntrospection#ImsConnectPutTagging(TraceTag, Object)
     */
    @IntrospectionCall
    public static void ImsConnectPutTagging(long sensors, Object traceTag, Object inputMessageImpl) {
        // Declared outside try so the catch and finally can reach it even when the cast fails.
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            // A non-TraceTag object throws ClassCastException here, which the catch logs.
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ImsSoapGatewayTaggingIntrospection.class, "ImsConnectPutTagging", tag);
            }

            //Check if the sensor is enabled to run
            if(!utils.checkSensorFlag(sensors)) {
                // Each gate returns before beginIntrospection, so finally must not end an
                // introspection that was never begun.
                return;
            }

            //Check if tag is a valid tag. Otherwise continues processing will fail.
            if(tag == null) {
                return;
            }

            if(!utils.checkSubPathStarted(tag)) {
                return;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            // Only after this succeeds is endIntrospection owed; the flag set next tracks that
            // pairing.
            if(!utils.beginIntrospection(tag)) {
                return ;
            }
            beganIntrospection = true;

            //Execute the original introspection method
            originalIntrospection.ImsConnectPutTagging(tag, inputMessageImpl);
        } catch (Throwable ex) {
            // Failures in tagging are logged and swallowed unless rethrowIfNecessary decides
            // otherwise, so the instrumented application keeps running.
            utils.logException("ImsSoapGatewayTaggingIntrospection.ImsConnectPutTagging", tag, ex);
            utils.rethrowIfNecessary(ex);

        } finally {
            if(beganIntrospection) {
                // Runs on normal return and on exceptions, keeping begin/end balanced.
                tag.endIntrospection();
            }
        }
    }

    /**
     * This is the wrapper for the Original Introspection methods.

     * @param sensors Contains information about the current and parent transactions and sensors.

     * @param traceTag Tag of the method calling the original method
     * @param serialNo serial number of the node
     * @param interactionObject the IMS interaction
     * @param connection the IMS connection
     * @see ImsSoapGatewayTaggingIntrospection#TmInteractionExecuteEnter(TraceTag, int, Object, Object)
     */
    @IntrospectionCall
    public static long TmInteractionExecuteEnter(long sensors, Object traceTag, int serialNo, Object interactionObject, Object connection) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;

            if(sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ImsSoapGatewayTaggingIntrospection.class, "TmInteractionExecuteEnter", tag, serialNo);
            }

            //Check if the sensor is enabled to run
            if(!utils.checkSensorFlag(sensors)) {
                // Early gates return the flags unchanged, leaving other sensors' bits intact.
                return sensors;
            }

            //Check if tag is a valid tag. Otherwise continues processing will fail.
            if(tag == null) {
                return sensors;
            }

            if(!utils.checkSubPathStarted(tag)) {
                return sensors;
            }

            if(!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if(!utils.beginIntrospection(tag)) {
                // Clearing this sensor's bit marks it inactive for the rest of the call when the
                // introspection could not begin.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            //Execute the original introspection method
            IntrospectionResult retVal = originalIntrospection.TmInteractionExecuteEnter(tag, serialNo, interactionObject, connection);

            // Maps ON/OFF onto the flag word; 0L means no extra flags are added.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("ImsSoapGatewayTaggingIntrospection.TmInteractionExecuteEnter", tag, ex);
            utils.rethrowIfNecessary(ex);

            // error flag
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;

        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

}
