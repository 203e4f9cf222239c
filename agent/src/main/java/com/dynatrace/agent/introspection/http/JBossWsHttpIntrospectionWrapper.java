package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

import java.util.Map;

/**
 * Static entry wrapper that guards the introspection with sensor and tag checks and turns
 * exceptions into result flags.
 */
public final class JBossWsHttpIntrospectionWrapper {
    private static final Sensor sensor = HttpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final JBossWsHttpIntrospection originalIntrospection = new JBossWsHttpIntrospection();

    // not instantiable
    private JBossWsHttpIntrospectionWrapper() {
        throw new RuntimeException(
                "The constructor of generated Introspection Wrapper classes should never be called."
        );
    }

    // method wrapper
    @IntrospectionCall
    public static long NettyClientInvoke(long sensorFlags, final Object tagObj, final Map additionalHeaders) {
        // declared outside the try for usage in catch and finally
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // A non-TraceTag argument throws ClassCastException here and is handled by the catch
            // block like any other failure.
            tag = (TraceTag) tagObj;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(
                        sensor,
                        JBossWsHttpIntrospection.class,
                        "NettyClientInvoke",
                        tag
                );
            }
            if (!utils.checkSensorFlag(sensorFlags)) return sensorFlags;

            // if no tag is available -> fast exit
            if (tag == null) return sensorFlags;
            if (!utils.checkSubPathStarted(tag)) return sensorFlags;
            if (!utils.checkLinkInsertionArea(tag)) return sensorFlags;

            // start this sensor's introspection
            if (!utils.beginIntrospection(tag)) {
                // when introspection cannot be started, set this sensor's flag to zero
                return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag());
            }

            // from this point on, we must make sure to call tag.endIntrospection()
            // once for every tag.beginIntrospection() that was called before!
            beganIntrospection = true;

            final IntrospectionResult retVal = originalIntrospection.NettyClientInvoke(sensorFlags, tag, additionalHeaders);

            // The introspection result is mapped onto the returned flags.
            return utils.handleIntrospectionResult(retVal, sensorFlags, 0L, false);
        } catch (final Throwable ex) {
            utils.logException(
                "JBossWsHttpIntrospection.NettyClientInvoke",
                tag,
                ex
            );
            // Only exceptions that are not rethrown reach the return below.
            utils.rethrowIfNecessary(ex);

            // always return client error if an exception was thrown during the introspection.
            // i am not sure about nested sensors here...
            return FlagUtil.removeFlags(
                    sensorFlags, sensor.getSensorFlag()
            ) | SensorConstants.FLAG_ABORTED;
        } finally {
            // Paired with beginIntrospection so each successful begin gets exactly one end, even
            // on exceptions.
            if(beganIntrospection) tag.endIntrospection();
        }
    }
}
