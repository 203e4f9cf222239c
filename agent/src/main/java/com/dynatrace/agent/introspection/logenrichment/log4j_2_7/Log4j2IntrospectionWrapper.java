/*
 * Static entry points that wrap each Log4j2Introspection operation in the agent's common guard and
 * error handling. Each checks, in order, the sensor flag, the trace tag being non-null, the tag's
 * link insertion area, and whether introspection on the tag can begin. If any check fails or an
 * exception occurs, the caller's original argument is returned, so the logging library keeps its
 * own behaviour. Introspection is ended in finally only when it has begun.
 */
package com.dynatrace.agent.introspection.logenrichment.log4j_2_7;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.logenrichment.LogEnrichmentSensor;

import org.apache.logging.log4j.core.ContextDataInjector;

public final class Log4j2IntrospectionWrapper {
	/**
	 * One sensor, prefix and utility instance are shared by all wrapper methods and threads.
	 */
	private static final Sensor sensor = LogEnrichmentSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One Log4j2Introspection instance serves all calls; it holds no fields, so sharing it keeps
	 * no per-call state.
	 */
	private static final Log4j2Introspection originalIntrospection = new Log4j2Introspection();

	private Log4j2IntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static ContextDataInjector DecorateContextDataInjector(long sensors, Object traceTag, ContextDataInjector injector) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast happens inside try, so a ClassCastException from a wrong tag object is
			// logged like any other failure.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Log4j2Introspection.class, "DecorateContextDataInjector", tag);
			}
			if (!utils.checkSensorFlag(sensors)) return injector;
			if (tag == null) return injector;
			if (!utils.checkLinkInsertionArea(tag)) return injector;
			if (!utils.beginIntrospection(tag)) return injector;
			// The flag is set only after beginIntrospection succeeds, so finally never ends an
			// introspection that was not begun.
			beganIntrospection = true;

			ContextDataInjector retVal = originalIntrospection.DecorateContextDataInjector(injector);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("Log4j2Introspection.DecorateContextDataInjector", tag, ex);
			// If rethrowIfNecessary does not throw, control falls through to return the original
			// injector undecorated.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		// Reached only after a handled exception; returning the input injector keeps the logger
		// working without enrichment.
		return injector;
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
			if (!utils.checkSensorFlag(sensors)) return pattern;
			if (tag == null) return pattern;
			if (!utils.checkLinkInsertionArea(tag)) return pattern;
			if (!utils.beginIntrospection(tag)) return pattern;
			beganIntrospection = true;

			String retVal = originalIntrospection.AdaptLogPattern(pattern);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("Log4j2Introspection.AdaptLogPattern", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		return pattern;
	}

	@IntrospectionCall
	public static boolean EnableProperties(long sensors, Object traceTag, boolean propertiesEnabled) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Log4j2Introspection.class, "EnableProperties", tag);
			}
			if (!utils.checkSensorFlag(sensors)) return propertiesEnabled;
			if (tag == null) return propertiesEnabled;
			if (!utils.checkLinkInsertionArea(tag)) return propertiesEnabled;
			if (!utils.beginIntrospection(tag)) return propertiesEnabled;
			beganIntrospection = true;

			boolean retVal = originalIntrospection.EnableProperties(propertiesEnabled);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("Log4j2Introspection.EnableProperties", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		return propertiesEnabled;
	}

	@IntrospectionCall
	public static void EnrichLayout(long sensors, Object traceTag, Object layoutBuilder) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Log4j2Introspection.class, "EnrichLayout", tag);
			}
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.EnrichLayout(layoutBuilder);
		} catch (Throwable ex) {
			utils.logException("Log4j2Introspection.EnrichLayout", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
