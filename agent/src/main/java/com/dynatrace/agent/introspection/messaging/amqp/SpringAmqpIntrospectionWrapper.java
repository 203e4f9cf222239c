/*
 * Guards the entry and exit hooks around Spring AMQP message handling and listener invocation, and
 * forwards each accepted call to one shared SpringAmqpIntrospection. Every hook casts the raw tag
 * and optionally traces the call. It then gives up early when the sensor flag check fails, the tag
 * is null or the tag is outside its link insertion area. Otherwise it opens an introspection phase
 * on the tag, delegates, and closes the phase in finally. Enter hooks return the sensor bit mask
 * that decides whether introspection of the call continues; exit hooks return nothing.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class SpringAmqpIntrospectionWrapper {

    /**
     * Sensor shared by every hook here; it supplies the debug switch, the logging prefix and the
     * flag bit that is cleared when a call is skipped.
     */
    private static final Sensor sensor = AmqpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * One instance receives every delegated call from all four hooks.
     */
    private static final SpringAmqpIntrospection originalIntrospection = new SpringAmqpIntrospection();

    // private constructor ensures the class is never constructed
    private SpringAmqpIntrospectionWrapper() {
        // Throwing here, rather than only hiding the constructor, also stops instances being made
        // through reflection.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long OnMessageEnter(long sensors, Object traceTag, int serialNo, Object message) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringAmqpIntrospection.class, "OnMessageEnter", tag, serialNo);
            }

            // When the incoming mask fails the flag check, the mask is handed back unchanged and
            // nothing else runs.
            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors; // if tag is null, there is no introspection phase (tag starts it !)
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            // If no introspection phase can be opened on the tag, the sensor flag is cleared from
            // the mask so the instrumented call is not introspected further.
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            // Set only after beginIntrospection succeeded, so the finally block ends just a phase
            // this call opened. Every earlier return leaves the tag's phase state as it was.
            beganIntrospection = true;

            IntrospectionResult retVal = originalIntrospection.OnMessageEnter(tag, serialNo, message);
            // What comes back is decided by the introspection result, not by this method.
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("SpringAmqpIntrospection.OnMessageEnter", tag, ex);
            // rethrowIfNecessary may throw the error on; if it returns normally, control falls
            // through to the aborted return below.
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        // Reached only after a caught Throwable that was not rethrown. The sensor flag is cleared
        // and FLAG_ABORTED is OR-ed in, so the caller sees both that the sensor is off and that
        // the hook failed.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    @IntrospectionCall
    public static void OnMessageExit(Object traceTag, int serialNo) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringAmqpIntrospection.class, "OnMessageExit", tag, serialNo);
            }

            if (tag == null) {
                return; // if tag is null, there is no introspection phase (tag starts it !)
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.OnMessageExit(tag, serialNo);
        } catch (Throwable ex) {
            utils.logException("SpringAmqpIntrospection.OnMessageExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same gate sequence as OnMessageEnter; the channel and message are passed on untouched.
     */
    @IntrospectionCall
    public static long InvokeListenerEnter(long sensors, Object traceTag, Object channel, Object message) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringAmqpIntrospection.class, "InvokeListenerEnter", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return sensors;
            }

            if (tag == null) {
                return sensors; // if tag is null, there is no introspection phase (tag starts it !)
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            IntrospectionResult retVal = originalIntrospection.InvokeListenerEnter(tag, channel, message);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("SpringAmqpIntrospection.InvokeListenerEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    @IntrospectionCall
    public static void InvokeListenerExit(long sensors, Object traceTag) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, SpringAmqpIntrospection.class, "InvokeListenerExit", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return;
            }

            if (tag == null) {
                return; // if tag is null, there is no introspection phase (tag starts it !)
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            originalIntrospection.InvokeListenerExit(tag);
        } catch (Throwable ex) {
            utils.logException("SpringAmqpIntrospection.InvokeListenerExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
