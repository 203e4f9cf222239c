/*
 * Forwards three Reactor Netty HTTP client hooks to one ReactorNettyHttpIntrospection instance,
 * adding debug call tracing and a catch-all that logs failures. The two client exit hooks call
 * through directly, while the header hook first passes a chain of checks and brackets the call
 * with beginIntrospection and endIntrospection on the trace tag. After a failure that
 * utils.rethrowIfNecessary does not rethrow, each hook returns its input unchanged.
 */
package com.dynatrace.agent.introspection.http.reactornetty;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.http.HttpSensor;

public final class ReactorNettyHttpIntrospectionWrapper {

    /**
     * Set once at class load; the logging prefix and utils both come from the HTTP sensor, so all
     * three hooks share them.
     */
    private static final Sensor sensor = HttpSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final ReactorNettyHttpIntrospection originalIntrospection = new ReactorNettyHttpIntrospection();

    @SuppressWarnings("unused")
    private ReactorNettyHttpIntrospectionWrapper() {
        // Static-only class; any instantiation fails.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static Object HttpClientCreateExit( final Object httpClient
    ) {
        try {

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "HttpClientCreateExit", null);
            }

            final Object retVal = originalIntrospection.HttpClientCreateExit( httpClient
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("ReactorNettyHttpIntrospection.HttpClientCreateExit", null, ex);
            utils.rethrowIfNecessary(ex);
        }
        // Reached only when the failure was not rethrown; the original client goes back to the
        // caller.
        return httpClient;
    }

    @IntrospectionCall
    public static Object HttpClientConnectExit( final Object monoConnection, final Object config
    ) {
        try {

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "HttpClientConnectExit", null);
            }

            final Object retVal = originalIntrospection.HttpClientConnectExit( monoConnection, config
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("ReactorNettyHttpIntrospection.HttpClientConnectExit", null, ex);
            utils.rethrowIfNecessary(ex);
        }
        return monoConnection;
    }

    @IntrospectionCall
    public static CharSequence HttpHeadersSet(final long sensors, final Object traceTag, final Object httpRequest, final CharSequence headerKey, final CharSequence headerValue
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {


            // The cast is inside the try, so a wrong tag type is logged by the catch block and tag
            // stays null.
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ReactorNettyHttpIntrospection.class, "HttpHeadersSet", tag);
            }

            // Each early return keeps the header value unchanged; the gates run in order: sensor
            // flag, non-null tag, link insertion area, then beginIntrospection.
            if (!utils.checkSensorFlag(sensors)) {
                return headerValue;
            }

            if (tag == null) {
                return headerValue;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return headerValue;
            }

            if (!utils.beginIntrospection(tag)) {
                return headerValue;
            }
            // Set only after beginIntrospection succeeds, so finally calls endIntrospection only
            // for calls that began one, including when the delegate throws.
            beganIntrospection = true;
            final CharSequence retVal = originalIntrospection.HttpHeadersSet( tag, httpRequest, headerKey, headerValue
            );
            return retVal;


        } catch(Throwable ex) {
            utils.logException("ReactorNettyHttpIntrospection.HttpHeadersSet", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if(beganIntrospection) {
                tag.endIntrospection();
            }

        }
        return headerValue;
    }

}
