/*
 * Hooks called from instrumented logging code that add trace context to log output or remove it
 * again, each taking the intercepted call's arguments or return value and returning either that
 * value unchanged or an enriched one. Enrichment data comes from DynatraceLogEnrichmentData, built
 * either from a trace tag's current sub path or from a logging record or event. The
 * LogEnrichmentSensor singleton supplies the on/off switches, the enrichment keys and the
 * reflective invoker. Pattern layouts share state through three fields on the layout object: head,
 * dynatraceUnenrichedHead and dynatraceEnrichedHead. PatternLayoutBaseStartExit fills the two
 * stored converters, PatternLayoutDoLayoutEnter swaps the enriched one in for each event, and
 * PatternLayoutDoLayoutExitOrException swaps the original back, so enter and exit must run as a
 * pair.
 */
package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.Predicate;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

public class LogEnrichmentIntrospection {

	/**
	 * Case-sensitive, exact match on the three enrichment keys; ShouldSkipMdcPatternFormatting
	 * uses it to tell whether an MDC conversion refers to trace data.
	 */
	private static final Predicate<String> TRACE_OR_SPAN_ID_OR_SAMPLING_PREDICATE = new Predicate<String>() {
		@Override
		public boolean matches(String key) {
			return "dt.trace_id".equals(key) || "dt.span_id".equals(key) || "dt.trace_sampled".equals(key);
		}
	};

	/**
	 * Takes the data from the tag's current sub path and puts it on the given context object; the
	 * formatter and layout hooks below read data back from records and events through
	 * fromLoggingContext.
	 */
	public void AddLogEnrichmentData(TraceTag tag, Object loggingContext) {
		DynatraceLogEnrichmentData data = DynatraceLogEnrichmentData.fromSubPath(tag);
		data.putOntoLoggingContext(loggingContext);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"added logEnrichmentData (%s) to given loggingContext object %s", data.toString(),
					Reflection.getObjectId(loggingContext));
		}
	}

	/**
	 * Reports exceptions from instrumented code at WARNING level through the sensor instead of
	 * letting them propagate.
	 */
	public void LogException(Throwable exception) {
		LogEnrichmentSensor.get().logException(Logger.LogLevel.WARNING, "caught exception in instrumented code", exception);
	}

	/**
	 * Checks run in a fixed order, and each one that stops returns returnValue untouched. The
	 * order is: a formatter whose class is in the org.jboss.logmanager package, then an
	 * XMLFormatter with XML enrichment on, then the unstructured-enrichment switch being off, then
	 * no data on the record.
	 */
	public String FormatterFormatMessageExit(Formatter loggingFormatter, LogRecord logRecord, String returnValue, boolean isXMLEnrichmentDisabled) {
		// Runs before the XML check, so a formatter from this package is never enriched here, even
		// when it is an XMLFormatter.
		if (loggingFormatter.getClass().getName().startsWith("org.jboss.logmanager")) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
						"will not enrich log line, as given formatter '%s' is handled by the JBossLogEnrichmentIntrospection.",
						Reflection.getObjectId(loggingFormatter));
			}
			return returnValue;
		}

		// if the logging formatter is an XMLFormatter, the log line will be handled via "XMLFormatterFormatExit"
		if (loggingFormatter instanceof XMLFormatter && !isXMLEnrichmentDisabled) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO,
						"will not enrich log line. XML enrichment is enabled.");
			}
			return returnValue;
		}

		// Also reached by an XMLFormatter whose XML enrichment is disabled; such a formatter is
		// then enriched as plain text.
		if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO,
						"will not enrich log line. enrichment for unstructured logs is disabled.");
			}
			return returnValue;
		}

		DynatraceLogEnrichmentData context = DynatraceLogEnrichmentData.fromLoggingContext(logRecord);
		if (context == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
						"did not find logEnrichmentData on LogRecord '%s'.", Reflection.getObjectId(logRecord));
			}
			return returnValue;
		}

		String enrichedUnstructuredLogLine = context.enrichUnstructuredLogLine(returnValue);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"enriched given unstructured logline to '%s'.", enrichedUnstructuredLogLine);
		}

		return enrichedUnstructuredLogLine;
	}

	/**
	 * Unlike FormatterFormatMessageExit, this hook checks no switch. Whether it runs at all is
	 * left to the caller, and the only reason it skips enrichment is missing data on the record.
	 */
	public String XMLFormatterFormatExit(LogRecord logRecord, String returnValue) {
		DynatraceLogEnrichmentData context = DynatraceLogEnrichmentData.fromLoggingContext(logRecord);
		if (context == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
						"did not find logEnrichmentData on LogRecord '%s'.", Reflection.getObjectId(logRecord));
			}
			return returnValue;
		}

		String enrichedXMLRecord = context.enrichXMLRecord(returnValue);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"enriched given XML log entry to '%s'.", enrichedXMLRecord);
		}

		return enrichedXMLRecord;
	}

	/**
	 * When the event carries no data, the map returned by the intercepted call passes through as
	 * it is, null included.
	 */
	public Map<String, String> GetPropertyMap(Object loggingEvent, Map<String, String> returnValue) {
		DynatraceLogEnrichmentData context = DynatraceLogEnrichmentData.fromLoggingContext(loggingEvent);
		if (context == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
						"did not find logEnrichmentData on ILoggingEvent '%s'.", Reflection.getObjectId(loggingEvent));
			}
			return returnValue;
		}

		return context.enrichPropertyMap(returnValue, DebugFlags.debugLogEnrichmentIntrospectionJava);
	}

	/**
	 * Replaces the layout's configured properties flag with true so that properties are written
	 * out. When XML enrichment is disabled, the configured value is returned instead.
	 */
	public boolean XMLLayoutGetPropertiesExit(boolean returnValue, boolean isXMLEnrichmentDisabled){
		if(isXMLEnrichmentDisabled)
			return returnValue;

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebug("logenrich ", Logger.Padding.SUCCESS,
					"returning 'true' for XMLLayout.getProperties().");
		}
		return true;
	}

	/**
	 * Only a field named "mdc", compared case-insensitively, is forced on. Any other field, or an
	 * mdc field that is already enabled, keeps its configured value.
	 */
	public boolean JsonLayoutBaseAddMap(String fieldName, boolean fieldEnabled){
		if ("mdc".equalsIgnoreCase(fieldName) && !fieldEnabled) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.SUCCESS,
						"automatically adding field 'mdc' to json log enrichment (was disabled via configuration).");
			}
			return true;
		}
		return fieldEnabled;
	}

	/**
	 * Appends a %X{key} conversion for every enrichment key to an html layout pattern
	 * that does not reference the MDC yet.
	 */
	public String HtmlLayoutBaseSetPattern(String originalPattern) {
		// A null pattern is treated as empty, so it becomes only the appended conversions.
		// Example: pattern "%m" with keys [a, b] becomes "%m%X{a}%X{b}".
		originalPattern = StringUtils.nullToEmpty(originalPattern);

		// if pattern already contains any form of enrichment --> do not auto-enrich.
		if (!originalPattern.contains("%X") && !originalPattern.contains("%mdc")) {
			StringBuilder enrichedPatternBuilder = new StringBuilder(originalPattern);
			for (String enrichmentKey : LogEnrichmentSensor.get().getEnrichmentKeys()) {
				enrichedPatternBuilder.append("%X{").append(enrichmentKey).append('}');
			}
			String enrichedPattern = enrichedPatternBuilder.toString();
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
						"html layout pattern '%s' has been enriched to '%s'.", originalPattern, enrichedPattern);
			}

			return enrichedPattern;
		}

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
					"html layout pattern '%s' will not be auto-enriched, since it already contains enrichment via variables 'X' or 'mdc'",
					originalPattern);
		}

		return originalPattern;
	}

	public void PatternLayoutDoLayoutEnter(TraceTag tag, Object layout, Object loggingEvent) {
		// Either source of trace context is enough: the tag's active sub path, or data already
		// attached to the event.
		boolean isSubPathActive = DynatraceLogEnrichmentData.fromSubPath(tag).hasTraceIdAndSpanId();
		// As in the other methods here, a null result of fromLoggingContext means the event
		// carries no enrichment data.
		DynatraceLogEnrichmentData eventData = DynatraceLogEnrichmentData.fromLoggingContext(loggingEvent);
		boolean isEnrichmentDataAvailable = eventData != null && eventData.hasTraceIdAndSpanId();

		if (!isSubPathActive && !isEnrichmentDataAvailable) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO,
						"will not use enriched pattern/converter to create log; no path info present.");
			}
			return;
		}

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.INFO,
					"attempting to use enriched pattern, as path context was found (on path: %b, enrichment data on logging event: %b)",
					isSubPathActive, isEnrichmentDataAvailable);
		}

		// The enriched converter is stored by PatternLayoutBaseStartExit. It is null when that
		// hook has not stored one for this layout, and then the layout logs with its original
		// head.
		Object enrichedHead = LogEnrichmentSensor.get().getReflectiveInvoker().getField(Object.class, layout, "dynatraceEnrichedHead").get();

		if (enrichedHead == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO,
						"did not find enriched converter on layout. will stick to original layout.");
			}
			return;
		}

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"found enriched converter '%s' on layout '%s'. Will replace original converter.",
					Reflection.getObjectId(layout), Reflection.getObjectId(enrichedHead));
		}
		// Swaps the converter only for this call; PatternLayoutDoLayoutExitOrException must follow
		// to put the original head back.
		LogEnrichmentSensor.get().getReflectiveInvoker().getField(Object.class, layout, "head").set(enrichedHead);
	}

	/**
	 * Restores the converter saved by PatternLayoutBaseStartExit, which saves it even when no
	 * enriched pattern was built. A null value means that hook has not run for this layout, and
	 * head is left as it is.
	 */
	public void PatternLayoutDoLayoutExitOrException(Object layout) {
		Object unenrichedHead = LogEnrichmentSensor.get().getReflectiveInvoker().getField(Object.class, layout, "dynatraceUnenrichedHead").get();
		if (unenrichedHead == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
						"could not restore original converter after logging. No value found on '%s'.",
						Reflection.getObjectId(layout));
			}
			return;
		}
		LogEnrichmentSensor.get().getReflectiveInvoker().getField(Object.class, layout, "head").set(unenrichedHead);

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"restored original converter for layout '%s'.",
					Reflection.getObjectId(unenrichedHead));
		}
	}

	public void PatternLayoutBaseStartExit(Object patternLayoutBase) {
		ReflectiveInvoker invoker = LogEnrichmentSensor.get().getReflectiveInvoker();

		// Saves the converter that start built from the configured pattern, because the second
		// start call below rebuilds head from the enriched pattern.
		Object unenrichedConverter = invoker.getField(Object.class, patternLayoutBase, "head").get();
		invoker.getField(Object.class, patternLayoutBase, "dynatraceUnenrichedHead").set(unenrichedConverter);

		String originalPattern = invoker.getField(String.class, patternLayoutBase, "pattern").get();
		String enrichedPattern = enrichLogbackPattern(originalPattern, getEncoder(patternLayoutBase));

		// Equal patterns mean enrichment is switched off, a net.logstash encoder was found, or
		// adaptPattern made no change; in that case dynatraceEnrichedHead is not written here.
		if (StringUtils.isEqual(originalPattern, enrichedPattern)) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.INFO,
						"will not create enriched pattern. original pattern is sufficient: '%s'", originalPattern);
			}
			return;
		}

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.INFO,
					"re-initializing patternLayout '%s' with pattern '%s'", Reflection.getObjectId(patternLayoutBase), enrichedPattern);
		}

		// Sets the enriched pattern for a moment and runs start again, so the layout parses it and
		// builds a new converter chain in head.
		invoker.getField(String.class, patternLayoutBase, "pattern").set(enrichedPattern);
		invoker.getVoidMethod(patternLayoutBase, "start").invoke();
		Object enrichedConverter = invoker.getField(Object.class, patternLayoutBase, "head").get();

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"created enriched converter '%s' for patternLayout '%s'",
					Reflection.getObjectId(enrichedConverter), Reflection.getObjectId(patternLayoutBase));
		}

		// Keeps the new chain in its own field, then restores head and pattern. The layout's
		// visible setup stays the original, and only PatternLayoutDoLayoutEnter brings the
		// enriched chain into use.
		invoker.getField(Object.class, patternLayoutBase, "dynatraceEnrichedHead").set(enrichedConverter);
		invoker.getField(Object.class, patternLayoutBase, "head").set(unenrichedConverter);
		invoker.getField(String.class, patternLayoutBase, "pattern").set(originalPattern);
	}

	/**
	 * Reads the layout's instance converter map through its getter and returns the "property"
	 * entry in lower case. It returns an empty string when the map or the entry is missing, so
	 * callers never see null.
	 */
	private String getEncoder(Object patternLayoutBase) {
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.INFO,
					"trying to read encoder from patternLayout '%s'", Reflection.getObjectId(patternLayoutBase));
		}

		Map<String, String> instanceConverterMap = LogEnrichmentSensor.get().getReflectiveInvoker().
				invokeGetter(Map.class, patternLayoutBase, "getInstanceConverterMap");


		if (instanceConverterMap == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.ABORT,
						"could not read encoder from given patternLayout");
			}
			return "";
		}

		String encoder = instanceConverterMap.get("property");
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"found encoder '%s' on patternLayout '%s'", encoder, Reflection.getObjectId(patternLayoutBase));
		}

		return StringUtils.nullToEmpty(encoder).toLowerCase();
	}

	/**
	 * Because the encoder string arrives lower-cased, the net.logstash prefix check ignores case
	 * in practice.
	 */
	private String enrichLogbackPattern(String originalPattern, String encoder) {
		if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.ABORT,
						"will not auto-adapt log pattern: unstructured log enrichment is disabled");
			}
			return originalPattern;
		}

		if (encoder.startsWith("net.logstash")) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.ABORT,
						"will not adapt log pattern; logstash encoder '%s' has been detected.", encoder);
			}
			return originalPattern;
		}

		String enrichmentPattern = buildUnstructuredEnrichmentPattern(LogEnrichmentSensor.get().getEnrichmentKeys());

		String adaptedPattern = LogPattern.adaptPattern(originalPattern, enrichmentPattern);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			if (adaptedPattern.equals(originalPattern)) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO, "returning original pattern");
			} else {
				Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS, "adapted pattern to '%s'",
						adaptedPattern);
			}
		}
		return adaptedPattern;
	}

	/**
	 * Builds a "key: %X{key}" list separated by commas. Example: [dt.trace_id, dt.span_id] gives
	 * "dt.trace_id: %X{dt.trace_id}, dt.span_id: %X{dt.span_id}".
	 */
	private String buildUnstructuredEnrichmentPattern(Collection<String> enrichmentKeys) {
		StringBuilder b = new StringBuilder();
		for (String enrichmentKey : enrichmentKeys) {
			b.append(enrichmentKey).append(": ").append("%X{").append(enrichmentKey).append('}').append(", ");
		}
		// Cuts the trailing ", " left after the last key. With no keys the length would be set to
		// -2, and setLength throws IndexOutOfBoundsException, so at least one key is expected.
		b.setLength(b.length() - ", ".length());
		return b.toString();
	}

	/**
	 * Takes the data from the tag's sub path, not from any event, and checks only the
	 * unstructured-enrichment switch.
	 */
	public String Slf4JLoggerEnrichUnstructuredLogLine(TraceTag tag, String logMessage) {
		if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO,
						"will not enrich log line. enrichment for unstructured logs is disabled.");
			}
			return logMessage;
		}

		DynatraceLogEnrichmentData data = DynatraceLogEnrichmentData.fromSubPath(tag);
		String enrichedUnstructuredLogLine = data.enrichUnstructuredLogLine(logMessage);
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS,
					"enriched given unstructured logline to '%s'.", enrichedUnstructuredLogLine);
		}

		return enrichedUnstructuredLogLine;
	}

	/**
	 * Returns true to have the caller skip an MDC conversion whose trace keys would print nothing.
	 * Example: contextData with only dt.trace_id "abc" and keys [dt.span_id] is not enriched, the
	 * key matches and no sampled flag is set, so one character is cut from toAppendTo and true is
	 * returned. If dt.trace_sampled were "true", the method would return false.
	 */
	public boolean ShouldSkipMdcPatternFormatting(TraceTag tag, Object mdcPatternConverter, Map<String, String> contextData, StringBuilder toAppendTo) throws IllegalAccessException {
		// Exits before contextData is read. This also ensures that deleteCharAt further down
		// always has a character to remove; past this point contextData and mdcPatternConverter
		// must be non-null.
		if (toAppendTo == null || toAppendTo.length() == 0) {
			return false;
		}

		String traceId = contextData.get("dt.trace_id");
		String spanId = contextData.get("dt.span_id");
		String traceSampled = contextData.get("dt.trace_sampled");

		// Counts as enriched only when trace ID and span ID are both non-empty; one of them alone
		// is not enough.
		boolean isEnriched = traceId != null && !(traceId.length() <= 0) && spanId != null && !(spanId.length() <= 0);

		if (isEnriched) {
			return false;
		}

		// we want to omit the %X{} conversion only if the MDC pattern actually references one of the enrichment variables
		// the 'keys' field is only accessed if trace ID and span ID are not both present
		Field keysField = Reflection.findField(mdcPatternConverter.getClass(), "keys");
		if (keysField == null) {
			// the current log statement contains no enrichment, and we were unable to check whether there is an %X{} in the pattern.
			// therefore - we can't assume that the %X{} will not produce additional information.
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.ABORT, "not found 'keys' field");
			}
			return false;
		}

		// Field.get can throw IllegalAccessException, which this method declares and passes on to
		// the caller.
		String[] keys = (String[]) keysField.get(mdcPatternConverter);
		if (keys == null) {
			return false;
		}

		List<String> keysList = Arrays.asList(keys);
		// if the keys include traceId or spanId or traceSampled, we want to omit the variable
		// this only happens if the trace-sampled flag is not set either
		if (traceSampled == null || traceSampled.length() == 0) {
			// The sampled flag on its own is enough to keep the conversion, even without trace and
			// span IDs.
			if (CollectionUtils.anyOf(keysList, TRACE_OR_SPAN_ID_OR_SAMPLING_PREDICATE)) {
				if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
					Logger.logDebugF("logenrich ", Logger.Padding.INFO,
							"skipping formatting of keys %s: context data is not enriched", Arrays.toString(keys));
				}

				// remove the last character already appended to the output
				toAppendTo.deleteCharAt(toAppendTo.length() - 1);

				// The caller sees true only after one character has already been removed from its
				// buffer.
				return true;
			}
		}

		return false;
	}

	/**
	 * Changes additionalFieldsMap in place and returns the same map. Example: contextData
	 * {dt.trace_id: "abc", dt.trace_sampled: "true"} has no span ID, so dt.trace_id and dt.span_id
	 * are removed while dt.trace_sampled stays.
	 */
	public Map<String, String> RemoveUnresolvedAdditionalFields(TraceTag tag, Map<String, String> additionalFieldsMap, Map<String, String> contextData) {
		String traceId = contextData.get("dt.trace_id");
		String spanId = contextData.get("dt.span_id");
		String traceSampled = contextData.get("dt.trace_sampled");

		boolean isEnriched = traceId != null && !(traceId.length() <= 0) && spanId != null && !(spanId.length() <= 0);

		// if traceId / spanId is available --> no additional removal of enrichment needed
		if (isEnriched) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.INFO,
						"will not remove any additional fields, since full enrichment is active.");
			}
			return additionalFieldsMap;
		}

		// Both IDs are removed once either one is missing from the context data; removing a key
		// the map lacks changes nothing.
		String removedTraceIdValue = additionalFieldsMap.remove("dt.trace_id");
		if (removedTraceIdValue != null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.INFO,
						"removed (%s,%s) from additional fields: context data doesn't contain trace ID",
						"dt.trace_id", removedTraceIdValue);
			}
		}

		String removedSpanIdValue = additionalFieldsMap.remove("dt.span_id");
		if (removedSpanIdValue != null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF("logenrich ", Logger.Padding.INFO,
						"removed (%s,%s) from additional fields: context data doesn't contain span ID", "dt.span_id", removedSpanIdValue);
			}
		}

		// The sampled field is removed only when the context data also has no sampled flag, so a
		// sampled flag alone survives.
		if (traceSampled == null || traceSampled.length() == 0) {
			String removedSamplingValue = additionalFieldsMap.remove("dt.trace_sampled");
			if (removedSamplingValue != null) {
				if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
					Logger.logDebugF("logenrich ", Logger.Padding.INFO,
							"removed (%s,%s) from additional fields. context data doesn't contain trace-sampled flag", "dt.trace_sampled", removedSamplingValue);
				}
			}
		}

		return additionalFieldsMap;
	}
}
