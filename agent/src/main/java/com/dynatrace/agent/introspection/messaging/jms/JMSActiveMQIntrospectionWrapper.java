/*
 * Guards the ActiveMQ dispatch entry hook and forwards accepted calls to one shared
 * JMSActiveMQIntrospection. A null dispatch object is rejected before any other check. Then follow
 * the usual sensor flag check, null tag check and link insertion area check, and
 * beginIntrospection. The result is turned into the returned sensor mask, and a phase that was
 * opened is always ended in finally.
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

public final class JMSActiveMQIntrospectionWrapper {

    private static final Sensor sensor = JmsSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final JMSActiveMQIntrospection originalIntrospection = new JMSActiveMQIntrospection();

    // private constructor ensures the class is never constructed
    private JMSActiveMQIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long DispatchEnter(long sensors, Object traceTag, Object messageDispatch) {

        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JMSActiveMQIntrospection.class, "DispatchEnter", tag);
            }

            // Checked before the sensor flag, so a null dispatch always clears this sensor's flag
            // and logs the failed check, even when the flag check would have passed the mask
            // through unchanged.
            if (messageDispatch == null) {
                utils.logFailedNullCheck("messageDispatch");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); // don't introspect this call/branch !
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

            // The delegate may return ON without doing anything when connection info is already
            // stored for this tag.
            IntrospectionResult retVal = originalIntrospection.DispatchEnter(tag, messageDispatch);
            return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
        } catch (Throwable ex) {
            utils.logException("JMSActiveMQIntrospection.DispatchEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        // After a swallowed Throwable the sensor flag is removed and FLAG_ABORTED is added, so the
        // dispatch is not introspected again.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
    }
}
