/*
 * Entry points annotated @IntrospectionCall that guard each call into a shared Log4j2Introspection
 * instance. Every method runs the same sequence: an optional debug trace, the sensor-flag check, a
 * null trace-tag check, the link-insertion-area check, then beginIntrospection. Only after all of
 * these pass does it delegate, and its finally block ends the introspection on the same tag. When
 * a guard fails, or a Throwable is caught and not rethrown, the value-returning methods hand back
 * their input unchanged and the void methods simply return.
 */
package com.dynatrace.agent.introspection.logenrichment.log4j_2_13_2;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.logenrichment.LogEnrichmentSensor;

import java.util.List;

import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.core.layout.XmlLayout;
import org.apache.logging.log4j.core.util.ContextDataProvider;

/**
 * Guards the calls into {@link Log4j2Introspection}: checks the sensor flag and trace tag,
 * begins and ends the introspection and handles exceptions.
 */
public final class Log4j2IntrospectionWrapper {
    /**
     * Created once at class load and shared by all four entry points and all threads; the sensor
     * also supplies the logging prefix used by utils.
     */
    private static final Sensor sensor = LogEnrichmentSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * Stateless delegate holding the actual enrichment logic; one instance serves every call.
     */
    private static final Log4j2Introspection originalIntrospection = new Log4j2Introspection();

    private Log4j2IntrospectionWrapper() {
        // Only the static methods are meant to be used, and any attempt to instantiate the class
        // fails with a RuntimeException.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }


    @IntrospectionCall
    public static List<ContextDataProvider> GetServiceProviders(long sensors, Object traceTag, List<ContextDataProvider> providers) {
        TraceTag tag = null;
        // Set only after beginIntrospection succeeds, so the finally block ends exactly the
        // introspections that were begun; a guard that returns earlier skips endIntrospection.
        boolean beganIntrospection = false;
        try {
            // The cast sits inside the try block: a non-TraceTag argument throws
            // ClassCastException, which is caught with tag still null, logged, and answered with
            // the unchanged providers unless it is rethrown.
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, Log4j2Introspection.class, "GetServiceProviders", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return providers;
            }

            // Returning here before beginIntrospection also guarantees that tag is non-null
            // whenever the finally block calls endIntrospection.
            if (tag == null) {
                return providers;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return providers;
            }

            if (!utils.beginIntrospection(tag)) {
                return providers;
            }

            beganIntrospection = true;

            // call original method
            List<ContextDataProvider> retVal = originalIntrospection.GetServiceProviders(providers);
            return retVal;

        } catch (Throwable ex) {
            utils.logException("Log4j2Introspection.GetServiceProviders", tag, ex);
            utils.rethrowIfNecessary(ex);
            // Returning the input list means Log4j proceeds with its own providers and without
            // DynatraceContextDataProvider.
            return providers;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static String AdaptLogPattern(long sensors, Object traceTag, String pattern) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, Log4j2Introspection.class, "AdaptLogPattern", tag);
            }

            if (!utils.checkSensorFlag(sensors)) {
                return pattern;
            }

            if (tag == null) {
                return pattern;
            }

            if (!utils.checkLinkInsertionArea(tag)) {
                return pattern;
            }

            if (!utils.beginIntrospection(tag)) {
                return pattern;
            }

            beganIntrospection = true;

            // call original method
            String retVal = originalIntrospection.AdaptLogPattern(pattern);
            return retVal;

        } catch (Throwable ex) {
            utils.logException("Log4j2Introspection.AdaptLogPattern", tag, ex);
            utils.rethrowIfNecessary(ex);
            // On failure the caller receives its own pattern back, without the enrichment
            // placeholders.
            return pattern;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static void AddLogEnrichmentFieldsToJsonLayout(long sensors, Object traceTag, JsonLayout.Builder<?> jsonLayoutBuilder) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, Log4j2Introspection.class, "AddLogEnrichmentFieldsToJsonLayout", tag);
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

            // call original method
            originalIntrospection.AddLogEnrichmentFieldsToJsonLayout(jsonLayoutBuilder);

        } catch (Throwable ex) {
            // There is no value to fall back on, so after logging the method returns normally
            // unless rethrowIfNecessary throws.
            utils.logException("Log4j2Introspection.AddLogEnrichmentFieldsToJsonLayout", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Same guard sequence as the JSON variant, delegating with the XmlLayout builder instead.
     */
    @IntrospectionCall
    public static void AddLogEnrichmentFieldsToXmlLayout(long sensors, Object traceTag, XmlLayout.Builder<?> xmlLayoutBuilder) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, Log4j2Introspection.class, "AddLogEnrichmentFieldsToXmlLayout", tag);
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

            // call original method
            originalIntrospection.AddLogEnrichmentFieldsToXmlLayout(xmlLayoutBuilder);

        } catch (Throwable ex) {
            utils.logException("Log4j2Introspection.AddLogEnrichmentFieldsToXmlLayout", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
