/*
 * Static entry point for the RequestStartAsync introspection call. It casts the raw trace tag and
 * runs a fixed chain of guard checks. Only when all checks pass does it delegate to one shared
 * AsyncServletIntrospection instance. The sensor, logging prefix and utilities are static fields
 * set when the class initializes.
 */
package com.dynatrace.agent.introspection.servlet.async;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.servlet.ServletSensor;

public final class AsyncServletIntrospectionWrapper {
    private static final Sensor sensor = ServletSensor.get();
    private static final String LOGGING_PREFIX
            = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final AsyncServletIntrospection originalIntrospection
            = new AsyncServletIntrospection();

    private AsyncServletIntrospectionWrapper() {
        throw new RuntimeException(
                "The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static void RequestStartAsync(long sensors, Object traceTag, Object asyncContext, Object request, Object response) {
        TraceTag tag = null;
        boolean beganIntrospection = false;

        try {
            tag = (TraceTag) traceTag;
            
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AsyncServletIntrospection.class, "RequestStartAsync", tag);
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

            originalIntrospection.RequestStartAsync(tag, asyncContext, request, response);
        } catch (Throwable ex) {
            utils.logException("AsyncServletIntrospection.RequestStartAsync", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
    
}
