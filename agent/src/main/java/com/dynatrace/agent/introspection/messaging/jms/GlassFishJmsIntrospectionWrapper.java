/*
 * Guards the three GlassFish JMS receive hooks and forwards each accepted call to one shared
 * GlassFishJmsIntrospection. Each hook casts the tag, optionally traces the call, and returns
 * early when the tag is null or outside its link insertion area. Only the enter hook also checks
 * the sensor flag in its mask. A successful beginIntrospection is always paired with
 * endIntrospection in finally. ReceiveBodyEnter returns an updated sensor mask: it is cleared of
 * the sensor flag when no phase can begin, and also marked FLAG_ABORTED after a swallowed failure.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class GlassFishJmsIntrospectionWrapper {

    /**
     * Shares the JMS sensor, so its flag bit and debug switch govern these hooks.
     */
    private static final Sensor sensor = JmsSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final GlassFishJmsIntrospection originalIntrospection = new GlassFishJmsIntrospection();

    // private constructor ensures the class is never constructed
    private GlassFishJmsIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long ReceiveBodyEnter(long sensors, Object traceTag, int serNo, Object jmsMessageEmulatorOrRequest) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, GlassFishJmsIntrospection.class, "ReceiveBodyEnter", tag, serNo);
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

            IntrospectionResult retVal = originalIntrospection.ReceiveBodyEnter(tag, serNo, jmsMessageEmulatorOrRequest);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("GlassFishJmsIntrospection.ReceiveBodyEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        // Only reached when a Throwable was caught and not rethrown; clearing the flag and adding
        // FLAG_ABORTED stops further introspection of this receive.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }

    @IntrospectionCall
    public static void ReceiveBodyExit(Object traceTag, int serNo, long hashCode, Object jmsMessageEmulator) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, GlassFishJmsIntrospection.class, "ReceiveBodyExit", tag, serNo);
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

            originalIntrospection.ReceiveBodyExit(tag, serNo, hashCode, jmsMessageEmulator);
        } catch (Throwable ex) {
            utils.logException("GlassFishJmsIntrospection.ReceiveBodyExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void ReceiveBodyCaptureMessageExit(Object traceTag, Object message) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, GlassFishJmsIntrospection.class, "ReceiveBodyCaptureMessageExit", tag);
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

            // The message is stored even when it is null.
            originalIntrospection.ReceiveBodyCaptureMessageExit(tag, message);
        } catch (Throwable ex) {
            utils.logException("GlassFishJmsIntrospection.ReceiveBodyCaptureMessageExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
