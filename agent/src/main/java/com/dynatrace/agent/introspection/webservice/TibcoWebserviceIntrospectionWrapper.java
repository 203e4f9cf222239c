/*
 * Static hook entry points that guard calls into one shared TibcoWebserviceIntrospection instance.
 * Each hook casts the trace tag and checks the sensor flag, the tag and the link insertion area.
 * It then brackets the delegate call with beginIntrospection on the tag and endIntrospection in
 * finally. The delegate's IntrospectionResult becomes the new sensor bitfield through
 * handleIntrospectionResult. A Throwable is logged and passed to rethrowIfNecessary; if that
 * returns, the hook clears this sensor's flag and adds FLAG_ABORTED.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class TibcoWebserviceIntrospectionWrapper {
    
    private static final Sensor sensor = WebServiceSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /**
     * Declaration order matters: utils needs sensor and LOGGING_PREFIX already set, and static
     * initializers run top to bottom.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final TibcoWebserviceIntrospection originalIntrospection = new TibcoWebserviceIntrospection();
    
    /**
     * Throws so the class is reached only through its static hooks.
     */
    private TibcoWebserviceIntrospectionWrapper(){
        throw new RuntimeException(
                "The constructor of generated Introspection Wrapper classes should never be called.");
    }
	
	/**
     * Enter hook for the server node.
     *
     * @param sensors Bitfield of all active sensors
     * @param traceTag The TraceTag of this execution flow
     * @param serial Unique id of the introspection
     * @param controller controller
     * @param handler handler
     * @return New bitfield of all active sensors
     */
	@IntrospectionCall
    public static long ServerNodeEnter(long sensors, 
    								Object traceTag, 
    								int serial, 
    								Object controller, 
    								String handler) {
        TraceTag tag = null;
        // Set only after beginIntrospection succeeds, so the finally block never ends an
        // introspection that an early return or failed begin did not start.
        boolean beganIntrospection = false;
        try {
            // A non-TraceTag argument throws ClassCastException here; the catch then logs it with
            // tag still null.
            tag = ((TraceTag)traceTag);
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, TibcoWebserviceIntrospection.class, "ServerNodeEnter", tag);
            }
            // These early returns hand back the bitfield unchanged, so the sensor stays active for
            // later calls.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            } if (tag == null) {
                return sensors;
            } if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            } if (!utils.beginIntrospection(tag)) {
                // Clears only this sensor's flag from the bitfield, leaving the other sensor bits
                // as they were.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(
                    sensors, tag, serial, controller, handler);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("TibcoWebserviceIntrospection.ServerNodeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // Without rethrow, the caller gets a bitfield with this sensor switched off and the
            // aborted flag added.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
	
	 /**
     * Enter hook for the handler chain invocation.
     *
     * @param sensors Bitfield of all active sensors
     * @param traceTag The TraceTag of this execution flow
     * @param serial Unique id of the introspection
     * @param thisObj thisObj
     * @param serviceMessageContext serviceMessageContext
     * @return New bitfield of all active sensors
     */
    @IntrospectionCall
    public static long HandlerInvokeEnter(long sensors, Object traceTag, 
    		int serial, 
    		Object thisObj,
    		Object serviceMessageContext) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = ((TraceTag)traceTag);
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, TibcoWebserviceIntrospection.class, "HandlerInvokeEnter", tag);
            }
            // Same guard order as ServerNodeEnter; only the delegate method and the logged name
            // differ.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            } if (tag == null) {
                return sensors;
            } if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            } if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;
            // The delegate returns OFF when the port type or operation name cannot be resolved,
            // and handleIntrospectionResult maps that result to the returned bitfield.
            final IntrospectionResult retVal = originalIntrospection.HandlerInvokeEnter(
                    sensors, tag, serial, thisObj, serviceMessageContext);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("TibcoWebserviceIntrospection.HandlerInvokeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }  
    
}
