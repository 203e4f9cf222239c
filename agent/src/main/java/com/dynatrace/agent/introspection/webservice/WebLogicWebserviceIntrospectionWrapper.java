/*
 * Static hooks, each marked @IntrospectionCall, wrap a method of one shared introspection instance
 * in the same guard sequence. They cast the tag, optionally trace the call, then check the sensor
 * flag, the tag, the link insertion area (and, for exits, the sub-path) before calling
 * beginIntrospection and delegating. Enter hooks turn the delegate's IntrospectionResult into
 * updated sensor flags; exit hooks return nothing. Any Throwable is logged and passed to
 * rethrowIfNecessary. If the throwable is not rethrown, enter hooks then return the flags without
 * this sensor's flag and with FLAG_ABORTED added. endIntrospection runs in finally only after a
 * successful beginIntrospection, so the two calls stay paired.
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

import java.lang.reflect.Method;

public final class WebLogicWebserviceIntrospectionWrapper {
    /**
     * The sensor, logging prefix and helper are resolved once at class load and shared by every
     * call.
     */
    private static final Sensor sensor = WebServiceSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * One instance receives every delegated call from all hooks.
     */
    private static final WebLogicWebserviceIntrospection originalIntrospection = new WebLogicWebserviceIntrospection();

    // No instances of Wrapper Classes can/should be created
    private WebLogicWebserviceIntrospectionWrapper() {
        // Throwing makes any construction fail at once; every member is static.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long ClientInstanceInvocationHandlerInvokeEnter(long sensors, Object traceTag, int serialNo, Object thisObject, Method method) {
        // The tag and the began flag are declared outside the try, so the catch can log the tag
        // and the finally knows whether endIntrospection is owed.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // initial checks; happens for every Introspection method call
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebLogicWebserviceIntrospection.class,
                        "ClientInstanceInvocationHandlerInvokeEnter", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                // Failed pre-checks return the flags unchanged, leaving this sensor's flag set.
                return sensors;
            }
            if (tag == null) {
                return sensors;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return sensors;
            }

            // ensure that agent invocations are reported to SDK
            if (!utils.beginIntrospection(tag)) {
                // A refused begin clears this sensor's flag and skips the delegate;
                // endIntrospection is not called because beganIntrospection stays false.
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            // call the original introspection method
            IntrospectionResult retVal = originalIntrospection.ClientInstanceInvocationHandlerInvokeEnter(sensors, tag, serialNo, thisObject, method);
            // handleIntrospectionResult maps the delegate's result onto the flags; every enter
            // hook here passes 0 and false the same way.
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("WebLogicWebserviceIntrospection.ClientInstanceInvocationHandlerInvokeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // A failure that is not rethrown clears this sensor's flag and adds FLAG_ABORTED to
            // the returned flags.
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // ensure that SDK gets notified of agent introspection completion
            if (beganIntrospection) {
                // This runs on every path after a successful begin, including normal returns and
                // exceptions.
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static long ClientDispatchNodeEnter(long sensors, Object traceTag, int serialNo, Object dispatcher) {
        // Same guard sequence as ClientInstanceInvocationHandlerInvokeEnter; only the delegate and
        // its arguments differ.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // initial checks; happens for every Introspection method call
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebLogicWebserviceIntrospection.class,
                        "ClientDispatchNodeEnter", tag, serialNo);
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

            // ensure that agent invocations are reported to SDK
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            // call the original introspection method
            IntrospectionResult retVal = originalIntrospection.ClientDispatchNodeEnter(sensors, tag, serialNo, dispatcher);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("WebLogicWebserviceIntrospection.ClientDispatchNodeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // ensure that SDK gets notified of agent introspection completion
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void ClientDispatchNodeExit(long sensors, Object traceTag, int serialNo, Object dispatcher) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // initial checks; happens for every Introspection method call
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebLogicWebserviceIntrospection.class,
                        "ClientDispatchNodeExit", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            // Exit hooks also require a started sub-path before the link-area check. As void
            // methods, they can only return early and cannot change flags.
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            // ensure that agent invocations are reported to SDK
            if (!utils.beginIntrospection(tag)) {
                // A refused begin simply skips the delegate, since there are no flags to clear.
                return;
            }
            beganIntrospection = true;

            // call the original introspection method
            originalIntrospection.ClientDispatchNodeExit(sensors, tag, serialNo, dispatcher);
        } catch (Throwable ex) {
            utils.logException("WebLogicWebserviceIntrospection.ClientDispatchNodeExit", tag, ex);
            // Unless rethrown, the failure is dropped and the hook returns normally.
            utils.rethrowIfNecessary(ex);
        } finally {
            // ensure that SDK gets notified of agent introspection completion
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static long ServerDispatchNodeEnter(long sensors, Object traceTag, int serialNo, Object dispatcher) {
        // Same guard and flag handling as the other enter hooks, delegating to the server-side
        // enter.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // initial checks; happens for every Introspection method call
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebLogicWebserviceIntrospection.class,
                        "ServerDispatchNodeEnter", tag, serialNo);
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

            // ensure that agent invocations are reported to SDK
            if (!utils.beginIntrospection(tag)) {
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
            }
            beganIntrospection = true;

            // call the original introspection method
            IntrospectionResult retVal = originalIntrospection.ServerDispatchNodeEnter(sensors, tag, serialNo, dispatcher);
            return utils.handleIntrospectionResult(retVal, sensors, 0, false);
        } catch (Throwable ex) {
            utils.logException("WebLogicWebserviceIntrospection.ServerDispatchNodeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // ensure that SDK gets notified of agent introspection completion
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void ServerDispatchNodeExit(long sensors, Object traceTag, int serialNo, Object dispatcher) {
        // Mirrors ClientDispatchNodeExit, including the sub-path check, but delegates to the
        // server-side exit.
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // initial checks; happens for every Introspection method call
            tag = (TraceTag)traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebLogicWebserviceIntrospection.class,
                        "ServerDispatchNodeExit", tag, serialNo);
            }
            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            // Without a started sub-path, the server exit does nothing, so the server state keeps
            // whatever the enter left.
            if (!utils.checkSubPathStarted(tag)) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }

            // ensure that agent invocations are reported to SDK
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            // call the original introspection method
            originalIntrospection.ServerDispatchNodeExit(sensors, tag, serialNo, dispatcher);
        } catch (Throwable ex) {
            utils.logException("WebLogicWebserviceIntrospection.ServerDispatchNodeExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            // ensure that SDK gets notified of agent introspection completion
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
