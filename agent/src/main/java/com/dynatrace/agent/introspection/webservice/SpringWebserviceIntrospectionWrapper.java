package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Static-only wrapper that guards each hook so no Throwable from the introspection escapes into
 * the instrumented call, except what rethrowIfNecessary chooses to rethrow.
 */
public final class SpringWebserviceIntrospectionWrapper {
    
    /**
     * Initialization order matters: LOGGING_PREFIX and utils both read this sensor, so it must be
     * declared first.
     */
    private static final Sensor sensor = WebServiceSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final SpringWebserviceIntrospection originalIntrospection = new SpringWebserviceIntrospection();
    
    private SpringWebserviceIntrospectionWrapper(){
        // Throwing here keeps the class uninstantiable even through reflection.
        throw new RuntimeException(
                "The constructor of generated Introspection Wrapper classes should never be called.");
    }
    	/**
     * Enter hook for the server endpoint invocation.
     *
     * @param sensors Bitfield of all active sensors
     * @param traceTag The TraceTag of this execution flow
     * @param serialNo Unique id of the introspection
     * @param argThis this
     * @param endPoint endPoint
     * @return New bitfield of all active sensors
     */
	@IntrospectionCall
    public static long ServerNodeEnter(long sensors, 
    								Object traceTag, 
    								int serialNo, 
    								Object argThis, 
    								Object endPoint) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = ((TraceTag)traceTag);
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringWebserviceIntrospection.class, "ServerNodeEnter", tag, serialNo);
            }
            // This check runs before the sensor flag check, so a null endpoint clears this
            // sensor's flag even when the flag was already off.
            if (endPoint == null) {
                utils.logFailedNullCheck("endPoint");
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
            // If beginIntrospection fails, the sensor flag is removed so the instrumented code
            // skips this sensor for the rest of the call.
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            // Set only after beginIntrospection succeeds, so the finally block ends exactly the
            // introspections that were begun.
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serialNo, argThis, endPoint);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("SpringWebserviceIntrospection.ServerNodeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // An exception clears this sensor's flag and also sets bit 62 (0x4000000000000000) on
            // the returned bitfield.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // The tag cannot be null here, because beganIntrospection is set only after the null
            // check.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
    
    /**
     * Called when an exception occurs on the server side.
     *
     * @param sensors Bitfield of all active sensors
     * @param tagO The TraceTag of this execution flow
     * @param thrownException The exception that has occurred
     */
    @IntrospectionCall
    public static void ServerCaptureException(long sensors, Object tagO, Throwable thrownException) {
        try {
            if (sensor.isDebug()) {
				// A null tag is logged because tagO stays uncast in this hook.
				Logger.traceMethodCall(sensor, SpringWebserviceIntrospection.class, "ServerCaptureException", null);
            }
            // This hook runs no flag, tag or link-area checks and opens no introspection, unlike
            // the other hooks.
            originalIntrospection.ServerCaptureException(sensors, tagO, thrownException);
        } catch (Throwable ex) {
            utils.logException("SpringWebserviceIntrospection.ServerCaptureException", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }  
    
    /**
     * Enter hook for the client send-and-receive call.
     *
     * @param sensors Bitfield of all active sensors
     * @param traceTag The TraceTag of this execution flow
     * @param serialNo Unique id of the introspection
     * @param webServiceConnection Connection between SOAP client and SOAP server
     * @return New bitfield of all active sensors
     */
    @IntrospectionCall
    public static long DoSendAndReceiveEnter(long sensors, Object traceTag, int serialNo, Object webServiceConnection) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = ((TraceTag)traceTag);
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringWebserviceIntrospection.class, "DoSendAndReceiveEnter", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            } if (tag == null) {
                return sensors;
            } if (!utils.checkSubPathStarted(tag)) {
                return sensors;
            } if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            } if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.DoSendAndReceiveEnter(sensors, tag, serialNo, webServiceConnection);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("SpringWebserviceIntrospection.DoSendAndReceiveEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    } 
    
    /**
     * Exit hook for the client send-and-receive call.
     *
     * @param sensors Bitfield of all active sensors
     * @param traceTag The TraceTag of this execution flow
     * @param serialNo Unique id of the introspection
     */
    @IntrospectionCall
    public static void DoSendAndReceiveExit(long sensors, Object traceTag, int serialNo) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try{
        	tag = (TraceTag)traceTag;
            if (sensor.isDebug()){
                Logger.traceMethodCall(sensor, SpringWebserviceIntrospection.class, "DoSendAndReceiveExit", tag, serialNo);
            }
            // This exit hook ignores the sensors bitfield for gating and never alters it, since it
            // returns void.
            if (tag == null) {
                return;
            }    
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            // Silently returns when beginIntrospection fails; there is no flag to clear on exit.
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.DoSendAndReceiveExit(sensors, tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("SpringWebserviceIntrospection.DoSendAndReceiveExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }  
    
}
