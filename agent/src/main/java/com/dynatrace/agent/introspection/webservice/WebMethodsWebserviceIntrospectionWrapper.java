/*
 * Static hooks that instrumented code calls when webMethods web service calls enter and exit. Each
 * hook casts the trace tag, logs the call when debugging is on, and runs a fixed chain of guards
 * before handing the tag and arguments to one shared introspection instance. Enter hooks return
 * updated sensor flags: unchanged when a guard skips the call, cleared when introspection cannot
 * begin, marked aborted on failure. Exit hooks return nothing, so a skip or a failure leaves no
 * trace in the flags. The static fields depend on each other and on textual initialization order.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Static entry points called from instrumented code; each one guards, delegates to the
 * introspection and always ends the introspection it began.
 */
final public class WebMethodsWebserviceIntrospectionWrapper {
    /**
     * Declared first because the two fields below read it during static initialization; reordering
     * them would hand them a null sensor.
     */
    private static final Sensor sensor = WebServiceSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * A single instance serves every hook call on every thread, so any state it keeps is shared
     * across threads.
     */
    private static final WebMethodsWebserviceIntrospection originalIntrospection = new WebMethodsWebserviceIntrospection();

    /**
     * Only the static methods are meant to be used.
     */
    private WebMethodsWebserviceIntrospectionWrapper() {
        // Throwing here also stops instantiation through reflection, not just through ordinary
        // code.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static long ContextInvokeEnter(long sensorFlags, Object traceTag, int serialNumber, Object thisValue, Object ifc, Object svc) {
        // Declared outside the try so catch and finally can reach it; it is still null in the
        // catch if the cast below failed.
        TraceTag tag = null;
        // Stays false unless beginIntrospection succeeds, which tells finally whether there is
        // anything to end.
        boolean beganIntrospection = false;
        try {
            // An argument that is not a TraceTag throws ClassCastException here, which the catch
            // block handles like any other failure.
            tag = (TraceTag) traceTag;

            // Tracing happens before any guard, so calls that are skipped later still appear in
            // the debug log, under the introspection class and not this wrapper.
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebMethodsWebserviceIntrospection.class, "ContextInvokeEnter", tag, serialNumber);
            }

            // When the sensor's flag is absent, the flags come back unchanged and nothing else
            // runs.
            if (!utils.checkSensorFlag(sensorFlags)) return sensorFlags;
            if (tag == null) return sensorFlags;
            // Outside the link insertion area the flags are returned unchanged, unlike a failed
            // beginIntrospection, which clears the sensor flag.
            if (!utils.checkLinkInsertionArea(tag)) return sensorFlags;
            // If introspection cannot begin, the sensor flag is cleared so later hooks of this
            // call skip it.
            if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag());
            // Set only after begin succeeded, so an early return above never triggers
            // endIntrospection.
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.ContextInvokeEnter(sensorFlags, tag, serialNumber, thisValue, ifc, svc);
            // The introspection's result is folded into the incoming flags; every enter hook in
            // this class passes the same last two arguments.
            return utils.handleIntrospectionResult(retVal, sensorFlags, 0, false);

        } catch (Throwable ex) {
            utils.logException("WebMethodsWebserviceIntrospection.ContextInvokeEnter", tag, ex);
            // When this returns instead of throwing, control falls through to the aborted return,
            // and finally still ends any introspection that was begun.
            utils.rethrowIfNecessary(ex);
            // On failure the sensor flag is cleared and the top bit below the sign bit is set in
            // the returned flags.
            return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            // endIntrospection must pair exactly with a successful beginIntrospection, hence the
            // flag.
            if (beganIntrospection) {
                // The tag cannot be null here, because the flag is only set after the null check
                // passed.
                tag.endIntrospection();
            }
        }
    }

    /**
     * Follows the same guard and cleanup sequence as ContextInvokeEnter but passes only the
     * receiver object.
     */
    @IntrospectionCall
    public static long BaseServiceInvokeEnter(long sensorFlags, Object traceTag, int serialNumber, Object thisValue) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebMethodsWebserviceIntrospection.class, "BaseServiceInvokeEnter", tag, serialNumber);
            }

            if (!utils.checkSensorFlag(sensorFlags)) return sensorFlags;
            if (tag == null) return sensorFlags;
            if (!utils.checkLinkInsertionArea(tag)) return sensorFlags;
            if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag());
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.BaseServiceInvokeEnter(sensorFlags, tag, serialNumber, thisValue);
            return utils.handleIntrospectionResult(retVal, sensorFlags, 0, false);

        } catch (Throwable ex) {
            utils.logException("WebMethodsWebserviceIntrospection.BaseServiceInvokeEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same sequence as the other enter hooks; the request is passed as the servlet wrapper type
     * rather than as Object.
     */
    @IntrospectionCall
    public static long WebServiceProcessImplProcessEnter(long sensorFlags, Object traceTag, int serialNumber, ServletRequestWrapperInterface requestWrapper) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebMethodsWebserviceIntrospection.class, "WebServiceProcessImplProcessEnter", tag, serialNumber);
            }

            if (!utils.checkSensorFlag(sensorFlags)) return sensorFlags;
            if (tag == null) return sensorFlags;
            if (!utils.checkLinkInsertionArea(tag)) return sensorFlags;
            if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag());
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.WebServiceProcessImplProcessEnter(sensorFlags, tag, serialNumber, requestWrapper);
            return utils.handleIntrospectionResult(retVal, sensorFlags, 0, false);

        } catch (Throwable ex) {
            utils.logException("WebMethodsWebserviceIntrospection.WebServiceProcessImplProcessEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Being void, this hook cannot clear or mark flags; a failure is only logged and, unless
     * rethrowIfNecessary throws, swallowed.
     */
    @IntrospectionCall
    public static void WebServiceProcessImplProcessExit(long sensorFlags, Object traceTag, int serialNumber, Object fieldWsd, Object fieldOperation) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebMethodsWebserviceIntrospection.class, "WebServiceProcessImplProcessExit", tag, serialNumber);
            }

            if (!utils.checkSensorFlag(sensorFlags)) return;
            // A null tag ends the call before the sub path check, which needs a tag.
            if (tag == null) return;
            // Only this exit requires a started sub path; the adapter exit does not check it.
            if (!utils.checkSubPathStarted(tag)) return;
            if (!utils.checkLinkInsertionArea(tag)) return;
            // A failed begin simply returns, because there are no flags to clear on exit.
            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;
            // The two field values are passed on as plain Objects without checks here;
            // interpreting them is up to the introspection.
            originalIntrospection.WebServiceProcessImplProcessExit(sensorFlags, tag, serialNumber, fieldWsd, fieldOperation);

        } catch (Throwable ex) {
            utils.logException("WebMethodsWebserviceIntrospection.WebServiceProcessImplProcessExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Receives only the three common arguments, so the introspection works from the tag and serial
     * number alone.
     */
    @IntrospectionCall
    public static long ISAdapterExecuteEnter(long sensorFlags, Object traceTag, int serialNumber) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebMethodsWebserviceIntrospection.class, "ISAdapterExecuteEnter", tag, serialNumber);
            }

            if (!utils.checkSensorFlag(sensorFlags)) return sensorFlags;
            if (tag == null) return sensorFlags;
            if (!utils.checkLinkInsertionArea(tag)) return sensorFlags;
            if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag());
            beganIntrospection = true;
            final IntrospectionResult retVal = originalIntrospection.ISAdapterExecuteEnter(sensorFlags, tag, serialNumber);
            return utils.handleIntrospectionResult(retVal, sensorFlags, 0, false);

        } catch (Throwable ex) {
            utils.logException("WebMethodsWebserviceIntrospection.ISAdapterExecuteEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            // Same failure result as the other enter hooks, so callers see the same flags
            // whichever hook aborted.
            return FlagUtil.removeFlags(sensorFlags, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same guard order as WebServiceProcessImplProcessExit except that the sub path check is
     * absent.
     */
    @IntrospectionCall
    public static void ISAdapterExecuteExit(long sensorFlags, Object traceTag, int serialNumber, Object fieldWsd, Object fieldOperation) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, WebMethodsWebserviceIntrospection.class, "ISAdapterExecuteExit", tag, serialNumber);
            }

            if (!utils.checkSensorFlag(sensorFlags)) return;
            if (tag == null) return;
            if (!utils.checkLinkInsertionArea(tag)) return;
            if (!utils.beginIntrospection(tag)) return;
            beganIntrospection = true;
            // Any exception thrown here reaches the catch block and is logged under this hook's
            // name.
            originalIntrospection.ISAdapterExecuteExit(sensorFlags, tag, serialNumber, fieldWsd, fieldOperation);

        } catch (Throwable ex) {
            utils.logException("WebMethodsWebserviceIntrospection.ISAdapterExecuteExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                // Runs even when the introspection threw, keeping begin and end balanced on the
                // tag.
                tag.endIntrospection();
            }
        }
    }
}
