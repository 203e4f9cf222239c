/*
 * Provides the static entry points the instrumentation calls, one for each hook of
 * JBossLogManagerLogEnrichmentIntrospection, taking an extra sensor bit mask and trace tag. Each
 * method runs the same guard chain (sensor flag, non-null tag, link insertion area,
 * beginIntrospection) before delegating to one shared instance of that class. Any Throwable is
 * logged and passed to rethrowIfNecessary; if that returns, the MDC hooks hand back the caller's
 * original value and the formatter hooks simply return. endIntrospection runs in finally only
 * after a successful beginIntrospection, so begin and end stay paired.
 */
package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

import java.util.Map;

public final class JBossLogManagerLogEnrichmentIntrospectionWrapper {
    /**
     * Shared by all four methods: it supplies the debug switch and the logging prefix, and backs
     * the IntrospectionUtils checks.
     */
    private static final Sensor sensor = LogEnrichmentSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * A single instance serves every call; the hook class holds no instance fields, only its
     * prefix constant.
     */
    private static final JBossLogManagerLogEnrichmentIntrospection originalIntrospection = new JBossLogManagerLogEnrichmentIntrospection();

    private JBossLogManagerLogEnrichmentIntrospectionWrapper() {
        // Throws so that the class is used only through its static methods.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static Map<String,String> ExtLogRecordGetMDCCopyExit(long sensors, Object traceTag, Object logRecord, Map<String,String> returnValue) {
        TraceTag tag = null;
        // Stays false until beginIntrospection returns true, so finally never ends an
        // introspection that was not begun, whether an earlier guard returned or something threw.
        boolean beganIntrospection = false;
        try {

            // The cast is inside try, so a tag of the wrong type is caught and logged, and the MDC
            // copy is returned unchanged.
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                // Traced before any guard, so the call is logged even when a guard then skips the
                // hook.
                Logger.traceMethodCall(sensor, JBossLogManagerLogEnrichmentIntrospection.class, "ExtLogRecordGetMDCCopyExit", tag);
            }

            // Each guard returns the unchanged MDC copy; the null check must come before
            // checkLinkInsertionArea and beginIntrospection because both take the tag.
            if (!utils.checkSensorFlag(sensors)) {
                return returnValue;
            }
            if (tag == null) {
                return returnValue;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return returnValue;
            }
            if (!utils.beginIntrospection(tag)) {
                return returnValue;
            }
            beganIntrospection = true;

            Map<String,String> retVal = originalIntrospection.ExtLogRecordGetMDCCopyExit(logRecord, returnValue);

            return retVal;

        } catch (Throwable ex) {
            // The tag is still null here if the cast failed; unless rethrowIfNecessary throws, the
            // caller's own map is returned as if the hook had not run.
            utils.logException("JBossLogManagerLogEnrichmentIntrospection.ExtLogRecordGetMDCCopyExit", tag, ex);
            utils.rethrowIfNecessary(ex);
            return returnValue;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static String ExtLogRecordGetMDCExit(long sensors, Object traceTag, Object logRecord, String key, String returnValue) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {

            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JBossLogManagerLogEnrichmentIntrospection.class, "ExtLogRecordGetMDCExit", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return returnValue;
            }
            if (tag == null) {
                return returnValue;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return returnValue;
            }
            if (!utils.beginIntrospection(tag)) {
                return returnValue;
            }
            beganIntrospection = true;

            // The same guard chain has run; the key and the original string go to the hook
            // untouched.
            String retVal = originalIntrospection.ExtLogRecordGetMDCExit(logRecord, key, returnValue);

            return retVal;

        } catch (Throwable ex) {
            utils.logException("JBossLogManagerLogEnrichmentIntrospection.ExtLogRecordGetMDCExit", tag, ex);
            utils.rethrowIfNecessary(ex);
            return returnValue;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Follows the same pattern as the MDC wrappers, but with nothing to return, every guard and
     * the catch simply end the call.
     */
    @IntrospectionCall
    public static void MultistepFormatterFormatEnter(long sensors, Object traceTag, Object thisFormatter, Object logRecord) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {

            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JBossLogManagerLogEnrichmentIntrospection.class, "MultistepFormatterFormatEnter", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            // Switches the formatter's pattern; the restore comes from
            // MultistepFormatterFormatExit, which passes through its own guards.
            originalIntrospection.MultistepFormatterFormatEnter(thisFormatter, logRecord);

        } catch (Throwable ex) {
            utils.logException("JBossLogManagerLogEnrichmentIntrospection.MultistepFormatterFormatEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void MultistepFormatterFormatExit(long sensors, Object traceTag, Object thisFormatter, Object logRecord) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {

            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, JBossLogManagerLogEnrichmentIntrospection.class, "MultistepFormatterFormatExit", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;

            // Restores the pattern only if the enter hook switched it, as tracked by the patterns
            // object.
            originalIntrospection.MultistepFormatterFormatExit(thisFormatter, logRecord);

        } catch (Throwable ex) {
            utils.logException("JBossLogManagerLogEnrichmentIntrospection.MultistepFormatterFormatExit", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

}
