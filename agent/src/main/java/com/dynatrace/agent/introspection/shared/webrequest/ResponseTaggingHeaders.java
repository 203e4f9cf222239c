package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.http.HttpIntrospection;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * capture/add response-tagging headers
 *
 */
public class ResponseTaggingHeaders {

	/** traceresponse */
	public static final String TRACE_RESPONSE_HEADER_NAME = "traceresponse";
	/** x-dt-tracestate */
	public static final String X_DT_TRACESTATE_RESPONSE_HEADER_NAME = "x-dt-tracestate";

	/** Set containing {@link #TRACE_RESPONSE_HEADER_NAME} and {@link #X_DT_TRACESTATE_RESPONSE_HEADER_NAME}. */
	public static final Set<String> RESPONSE_TAGGING_HEADER_NAMES = Collections
			.unmodifiableSet(CollectionUtils.newHashSet(new String[]{TRACE_RESPONSE_HEADER_NAME, X_DT_TRACESTATE_RESPONSE_HEADER_NAME}));

	private ResponseTaggingHeaders() {
	}

	/**
	 * add response-tagging headers to an existing outgoing PurePath ("trace-tag")
	 *
	 * @param tag
	 * @param sensor
	 * @param headerSetter
	 */
	public static void addResponseTaggingHeaders(TraceTag tag, Sensor sensor, DistributedTracingHeaders.HeaderSetter headerSetter) {
		// tag.subPath must not be null here; only a null subpath reference is handled.
		addResponseTaggingHeaders(tag.subPath.getSubPathRef(), sensor, headerSetter);
	}

	/**
	 * add response-tagging headers to an existing PurePath represented by a {@link SubPathReference}
	 *
	 * @param subPathReference
	 * @param sensor
	 * @param headerSetter
	 */
	public static void addResponseTaggingHeaders(SubPathReference subPathReference, Sensor sensor, DistributedTracingHeaders.HeaderSetter headerSetter) {
		if (subPathReference == null) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Skip addResponseTaggingHeaders, subPathReference is null");
			}
			return;
		}

		String[] traceResponseHeaders = subPathReference.createCurrentNodeResponseTaggingHeaders();

		try {
			// The array holds name/value pairs, so an odd length is rejected as a whole rather
			// than reading past the end.
			if ((traceResponseHeaders != null) && (traceResponseHeaders.length > 0) && (traceResponseHeaders.length % 2 == 0)) {
				// first element is name, second content, third one name, and so on (step of 2)
				for (int i = 0; i < traceResponseHeaders.length; i += 2) {
					String key = traceResponseHeaders[i];
					String value = traceResponseHeaders[i + 1];

					// Pairs with a null or empty value are skipped, so no empty header is ever
					// set.
					if (!StringUtils.isNullOrEmpty(value)) {
						if (sensor.isDebug()) {
							Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "Add response tagging header %s=\"%s\"", key, value);
						}
						headerSetter.setHeader(key, value);
					}
				}
			} else {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Response tagging headers are null or empty.");
				}
			}
		} catch (Exception e) {
			if (sensor.isDebug()) {
				Logger.logException(Logger.LogLevel.INFO, sensor.getLoggingPrefix(), "Failed to apply response tagging headers", e);
			}
		}
	}

	/**
	 * sets the captured response tagging headers on the current node of the provided {@link SubPathReference}.
	 *
	 * Nothing is set if neither a traceresponse nor an x-dt-tracestate header was captured.
	 *
	 * @param subPathReference
	 * @param sensor
	 * @param responseTaggingHeaders headers got from the response tagging header capture methods
	 */
	public static void setResponseTaggingHeaders(SubPathReference subPathReference, Sensor sensor, Map<String, List<String>> responseTaggingHeaders) {
		if (subPathReference == null) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "setResponseTaggingHeaders: subpath reference is null");
			}
			return;
		}

		// The lookup uses the lower-case constants, so the capture map must be keyed in lower
		// case.
		List<String> traceResponseHeaders = responseTaggingHeaders.get(TRACE_RESPONSE_HEADER_NAME);
		List<String> xdtTraceStateHeaders = responseTaggingHeaders.get(X_DT_TRACESTATE_RESPONSE_HEADER_NAME);

		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "captured response tagging headers: {%s: %s, %s: %s}",
					TRACE_RESPONSE_HEADER_NAME, traceResponseHeaders, X_DT_TRACESTATE_RESPONSE_HEADER_NAME, xdtTraceStateHeaders);
		}

		// don't set headers if not provided
		if ((traceResponseHeaders != null) || (xdtTraceStateHeaders != null)) {
			String[] traceResponseHeaderValues = (traceResponseHeaders != null) ? traceResponseHeaders.toArray(new String[0]) : null;
			String[] xdtTraceStateHeaderValues = (xdtTraceStateHeaders != null) ? xdtTraceStateHeaders.toArray(new String[0]) : null;

			if (!subPathReference.setCurrentNodeResponseTaggingHeaders(traceResponseHeaderValues, xdtTraceStateHeaderValues)) {
				// A refused update is only reported as a throttled warning, to avoid flooding the
				// log.
				sensor.logThrottledWarning("failed to set response tagging headers on current PurePath node");
			}
		}
	}

	/**
	 * Captures only the two names in RESPONSE_TAGGING_HEADER_NAMES.
	 */
	public static Map<String, List<String>> captureResponseTaggingHeaders(HttpIntrospection.HttpEntryAccessor entryAccessor) {
		return HttpIntrospection.capture(RESPONSE_TAGGING_HEADER_NAMES, entryAccessor);
	}

	/**
	 * captures and sets response-tagging headers in one call.
	 *
	 * @param subPathReference
	 * @param sensor
	 * @param entryAccessor
	 */
	public static void captureAndSetResponseTaggingHeaders(SubPathReference subPathReference, Sensor sensor, HttpIntrospection.HttpEntryAccessor entryAccessor) {
		try {
			// Any exception from capturing or setting is kept away from the caller.
			setResponseTaggingHeaders(subPathReference, sensor, captureResponseTaggingHeaders(entryAccessor));
		} catch (Exception e) {
			if (sensor.isDebug()) {
				Logger.logException(Logger.LogLevel.INFO, sensor.getLoggingPrefix(), "failed to capture response tagging headers", e);
			}
		}
	}

	/**
	 * captures and sets response-tagging headers in one call.
	 *
	 * @param tag
	 * @param sensor
	 * @param entryAccessor
	 */
	public static void captureAndSetResponseTaggingHeaders(TraceTag tag, Sensor sensor, HttpIntrospection.HttpEntryAccessor entryAccessor) {
		captureAndSetResponseTaggingHeaders(tag.subPath.getSubPathRef(), sensor, entryAccessor);
	}

	/**
	 * checks whether response-tagging is enable<br>
	 * this will log a debug-message if the option is disabled
	 *
	 * @param sensor
	 * @return
	 */
	public static boolean isResponseTaggingEnabled(Sensor sensor) {
		// This reads a static option on every call, so changes to it take effect right away.
		if (!AgentOptions.optionEnableResponseTaggingJava) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Skip injecting of response tagging headers (option disabled)");
			}
			return false;
		}
		return true;
	}

}
