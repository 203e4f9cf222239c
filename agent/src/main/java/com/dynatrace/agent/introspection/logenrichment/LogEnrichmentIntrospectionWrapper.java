package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Static-only bridge that guards each call into LogEnrichmentIntrospection. Every entry point runs
 * the same sequence: debug trace, sensor flag check, null tag check, link insertion area check,
 * then beginIntrospection. Only after all of these pass does it delegate.
 */
public final class LogEnrichmentIntrospectionWrapper {

	/**
	 * Initialisation order matters here. LOGGING_PREFIX and utils both read this sensor, so it
	 * must stay declared first.
	 */
	private final static Sensor sensor = LogEnrichmentSensor.get();
	
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
		
	private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One shared delegate serves every call and every thread.
	 */
	private final static LogEnrichmentIntrospection originalIntrospection = new LogEnrichmentIntrospection();

	//prevent instantiation of this class
	private LogEnrichmentIntrospectionWrapper() {
		// Throwing makes sure not even reflection can create an instance.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void AddLogEnrichmentData(final long sensors, Object traceTag, final Object loggingContext) {
		// The tag is declared outside the try so the catch block can pass it to logException, even
		// when the cast itself failed.
		TraceTag tag = null;
		// This flag is set only after beginIntrospection has succeeded. That way the finally block
		// ends only an introspection that was actually begun, and an early return never does so.
		boolean beganIntrospection = false;

		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;

			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "AddLogEnrichmentData", tag);
			}
			
			// The sensor flag is checked before the tag. If the sensor is off, the method returns
			// whether or not a tag is present.
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			// A false result means no introspection was begun, for example on reentrance. The
			// method returns without setting the flag, so endIntrospection is never called for it.
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;

			// delegate to user defined method
			// --------------------------------------
			originalIntrospection.AddLogEnrichmentData(tag, loggingContext);
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.AddLogEnrichmentData", tag, ex);
			// Whether the throwable propagates is decided by rethrowIfNecessary. When it does not,
			// the method simply ends, because it returns nothing.
			utils.rethrowIfNecessary(ex);

		} finally {
			// If the cast throws, this flag is still false, so tag cannot be null here.
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Unlike the other entry points, this one has no sensor flag, tag or reentrance guard. It
	 * delegates on every call, apart from the debug trace.
	 */
	@IntrospectionCall
	public static void LogException(final Throwable exception) {		
		try {
		
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "LogException", null);
			}
			
			// delegate to user defined method
			// --------------------------------------
			originalIntrospection.LogException(exception);
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.LogException", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}	
	
	/**
	 * Every early exit and every swallowed exception returns the formatter's own result unchanged,
	 * so a failed enrichment leaves the log line as it was.
	 */
	@IntrospectionCall
	public static String FormatterFormatMessageExit(final long sensors, Object traceTag, final Formatter loggingFormatter, final LogRecord logRecord, final String returnValue, final boolean isXMLEnrichmentDisabled) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "FormatterFormatMessageExit", tag);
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
			
			// delegate to user defined method
			// --------------------------------------
			final String retVal;
			retVal = originalIntrospection.FormatterFormatMessageExit(loggingFormatter, logRecord, returnValue, isXMLEnrichmentDisabled);
			
			return retVal;
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.FormatterFormatMessageExit", tag, ex);
			// If the throwable is not rethrown, control falls through to the final return of the
			// unenriched value.
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		// This is reached only after a caught throwable that rethrowIfNecessary did not propagate.
		return returnValue;
		
	}	
	
	/**
	 * Follows the same guard order as FormatterFormatMessageExit. It falls back to the
	 * XMLFormatter's own output.
	 */
	@IntrospectionCall
	public static String XMLFormatterFormatExit(final long sensors, Object traceTag, final LogRecord logRecord, final String returnValue) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "XMLFormatterFormatExit", tag);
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
			
			// delegate to user defined method
			// --------------------------------------
			final String retVal;
			retVal = originalIntrospection.XMLFormatterFormatExit(logRecord, returnValue);
			
			return retVal;
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.XMLFormatterFormatExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return returnValue;
		
	}
	
	/**
	 * The fallback is the property map that was passed in, as it was given, which may be null.
	 */
	@IntrospectionCall
	public static Map<String, String> GetPropertyMap(final long sensors, Object traceTag, final Object loggingEvent, final Map<String, String> returnValue) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "GetPropertyMap", tag);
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

			// delegate to user defined method
			// --------------------------------------
			final Map<String, String> retVal; 
			retVal = originalIntrospection.GetPropertyMap(loggingEvent, returnValue);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.GetPropertyMap", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return returnValue;
		
	}
	
	/**
	 * The fallback is the original boolean return value of the layout call.
	 */
	@IntrospectionCall
	public static boolean XMLLayoutGetPropertiesExit(final long sensors, Object traceTag, final boolean returnValue, final boolean isXMLEnrichmentDisabled) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "XMLLayoutGetPropertiesExit", tag);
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

			// delegate to user defined method
			// --------------------------------------
			final boolean retVal;
			retVal = originalIntrospection.XMLLayoutGetPropertiesExit(returnValue, isXMLEnrichmentDisabled);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.XMLLayoutGetPropertiesExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return returnValue;
		
	}
	
	/**
	 * The fallback is fieldEnabled, so the JSON layout keeps its own setting when the hook does
	 * not run.
	 */
	@IntrospectionCall
	public static boolean JsonLayoutBaseAddMap(final long sensors, Object traceTag, final String fieldName, final boolean fieldEnabled) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "JsonLayoutBaseAddMap", tag);
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				return fieldEnabled;
			}

			if (tag == null) {
				return fieldEnabled;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return fieldEnabled;
			}

			if (!utils.beginIntrospection(tag)) {
				return fieldEnabled;
			}
			beganIntrospection = true;

			// delegate to user defined method
			// --------------------------------------
			final boolean retVal; 
			retVal = originalIntrospection.JsonLayoutBaseAddMap(fieldName, fieldEnabled);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.JsonLayoutBaseAddMap", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return fieldEnabled;
		
	}
	
	/**
	 * The fallback is the pattern as the caller set it.
	 */
	@IntrospectionCall
	public static String HtmlLayoutBaseSetPattern(final long sensors, Object traceTag, final String originalPattern) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "HtmlLayoutBaseSetPattern", tag);
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				return originalPattern;
			}

			if (tag == null) {
				return originalPattern;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return originalPattern;
			}

			if (!utils.beginIntrospection(tag)) {
				return originalPattern;
			}
			beganIntrospection = true;

			// delegate to user defined method
			// --------------------------------------
			final String retVal; 
			retVal = originalIntrospection.HtmlLayoutBaseSetPattern(originalPattern);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.HtmlLayoutBaseSetPattern", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return originalPattern;
		
	}
	
	/**
	 * This is paired with PatternLayoutDoLayoutExitOrException. Each call begins and ends its own
	 * introspection, so nothing is held open between enter and exit.
	 */
	@IntrospectionCall
	public static void PatternLayoutDoLayoutEnter(final long sensors, Object traceTag, final Object layout, final Object loggingEvent) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "PatternLayoutDoLayoutEnter", tag);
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

			// delegate to user defined method
			// --------------------------------------
			originalIntrospection.PatternLayoutDoLayoutEnter(tag, layout, loggingEvent);
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.PatternLayoutDoLayoutEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
	}
	
	/**
	 * Runs on both normal exit and exceptional exit of doLayout. It goes through the same guards,
	 * so whatever the enter call set up is not undone when a guard fails here.
	 */
	@IntrospectionCall
	public static void PatternLayoutDoLayoutExitOrException(final long sensors, Object traceTag, final Object layout) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "PatternLayoutDoLayoutExitOrException", tag);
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

			// delegate to user defined method
			// --------------------------------------
			originalIntrospection.PatternLayoutDoLayoutExitOrException(layout);
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.PatternLayoutDoLayoutExitOrException", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
	}
	
	/**
	 * Returns nothing. Its effect lies entirely in the delegate's action on patternLayoutBase.
	 */
	@IntrospectionCall
	public static void PatternLayoutBaseStartExit(final long sensors, Object traceTag, final Object patternLayoutBase) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "PatternLayoutBaseStartExit", tag);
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

			// delegate to user defined method
			// --------------------------------------
			originalIntrospection.PatternLayoutBaseStartExit(patternLayoutBase);
			// --------------------------------------

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.PatternLayoutBaseStartExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
	}
	
	/**
	 * When any guard fails or a throwable is swallowed, the log message is returned without
	 * enrichment.
	 */
	@IntrospectionCall
	public static String Slf4JLoggerEnrichUnstructuredLogLine(final long sensors, Object traceTag, final String logMessage) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "Slf4JLoggerEnrichUnstructuredLogLine", tag);
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				return logMessage;
			}

			if (tag == null) {
				return logMessage;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return logMessage;
			}

			if (!utils.beginIntrospection(tag)) {
				return logMessage;
			}
			beganIntrospection = true;

			// delegate to user defined method
			// --------------------------------------
			final String retVal;
			retVal = originalIntrospection.Slf4JLoggerEnrichUnstructuredLogLine(tag, logMessage);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.Slf4JLoggerEnrichUnstructuredLogLine", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return logMessage;
		
	}
	
	/**
	 * Runs the contextData null check before the sensor flag check. This differs from the other
	 * entry points, so a null map is logged even when the sensor is off. Every fallback is false,
	 * meaning the formatting is not skipped.
	 */
	@IntrospectionCall
	public static boolean ShouldSkipMdcPatternFormatting(final long sensors, Object traceTag, final Object mdcPatternConverter, final Map<String, String> contextData, final StringBuilder toAppendTo) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "ShouldSkipMdcPatternFormatting", tag);
			}
			
			// A null map is reported through logFailedNullCheck rather than handed to the
			// delegate.
			if (contextData == null) {
				utils.logFailedNullCheck("contextData");
				return false;
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				return false;
			}

			if (tag == null) {
				return false;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return false;
			}

			if (!utils.beginIntrospection(tag)) {
				return false;
			}
			beganIntrospection = true;

			// delegate to user defined method
			// --------------------------------------
			final boolean retVal;
			retVal = originalIntrospection.ShouldSkipMdcPatternFormatting(tag, mdcPatternConverter, contextData, toAppendTo);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.ShouldSkipMdcPatternFormatting", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return false;
		
	}
	
	/**
	 * Every fallback returns additionalFieldsMap unchanged. On the null branch that value is
	 * itself null.
	 */
	@IntrospectionCall
	public static Map<String, String> RemoveUnresolvedAdditionalFields(final long sensors, Object traceTag, final Map<String, String> additionalFieldsMap, final Map<String, String> contextData) {
		
		TraceTag tag = null;
		boolean beganIntrospection = false;
		
		try {
			// cast traceTag to correct type
			tag = (TraceTag) traceTag;
			
			// call trace and checks before delegating
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, LogEnrichmentIntrospection.class, "RemoveUnresolvedAdditionalFields", tag);
			}
			
			// The two maps are checked in order, so when both are null only additionalFieldsMap is
			// logged.
			if (additionalFieldsMap == null) {
				utils.logFailedNullCheck("additionalFieldsMap");
				return additionalFieldsMap;
			}
			
			if (contextData == null) {
				utils.logFailedNullCheck("contextData");
				return additionalFieldsMap;
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				return additionalFieldsMap;
			}

			if (tag == null) {
				return additionalFieldsMap;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return additionalFieldsMap;
			}

			if (!utils.beginIntrospection(tag)) {
				return additionalFieldsMap;
			}
			beganIntrospection = true;

			// delegate to user defined method
			// --------------------------------------
			final Map<String, String> retVal;
			retVal = originalIntrospection.RemoveUnresolvedAdditionalFields(tag, additionalFieldsMap, contextData);
			// --------------------------------------
			
			return retVal;

		} catch (final Throwable ex) {
			// this handles exceptions thrown in our code and in the user defined method
			utils.logException("LogEnrichmentIntrospection.RemoveUnresolvedAdditionalFields", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) {
				// reset reentrance counter
				tag.endIntrospection();
			}
		}
		
		return additionalFieldsMap;
		
	}

}
