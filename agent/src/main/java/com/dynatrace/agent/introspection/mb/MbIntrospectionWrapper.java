/*
 * Static entry point that guards MbIntrospection.PropagateMessage and turns its result into the
 * sensor-flag bitmask returned to the caller. In order, it checks for a null message assembly, the
 * sensor flag, a null tag and the link insertion area, and only then calls beginIntrospection. It
 * records a successful begin so that the finally block calls endIntrospection once, whether the
 * call returns or throws.
 */
package com.dynatrace.agent.introspection.mb;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class MbIntrospectionWrapper {

    /**
     * The prefix and utils fields below are built from this sensor during static initialization,
     * so this field has to stay declared first.
     */
    private final static Sensor sensor = MbSensor.get();
    private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private final static MbIntrospection originalIntrospection = new MbIntrospection();

    private MbIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long PropagateMessage(long sensors, Object traceTag, int serialNo, Object messageAssembly) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MbIntrospection.class, "PropagateMessage", tag, serialNo);
            }
            // A null message assembly clears this sensor's flag from the mask. The later guards
            // differ: they return the mask unchanged.
            if (messageAssembly == null) {
                utils.logFailedNullCheck("messageAssembly");
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }

            if (!utils.checkSensorFlag(sensors)) return sensors;
            if (tag == null) return sensors;
            if (!utils.checkLinkInsertionArea(tag)) return sensors;

            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            final IntrospectionResult retVal = originalIntrospection.PropagateMessage(tag, serialNo, messageAssembly);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("MbIntrospection.PropagateMessage", tag, ex);
            // Any throwable that rethrowIfNecessary does not rethrow falls through to the flag
            // result below.
            utils.rethrowIfNecessary(ex);
            // remove the sensor flag and mark that the callee threw
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // This check makes endIntrospection run only after a successful beginIntrospection,
            // including when PropagateMessage throws.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
