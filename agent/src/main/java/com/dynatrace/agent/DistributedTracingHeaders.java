/*
 * Carries the three trace-propagation header values (x-dynatrace, W3C traceparent and tracestate)
 * from incoming requests and onto outgoing calls. On the incoming side, extract reads them through
 * a HeaderGetter and returns null when none is present. On the outgoing side, insertLink asks the
 * TraceTag for a new link, either in trace-context form or as a single x-dynatrace string
 * depending on TraceSettings. setHeaders then writes the values through a HeaderSetter, skipping
 * an existing traceparent and merging into an existing tracestate. The serverId travels with the
 * headers but is only read by its getter and toString here.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.http.HttpIntrospection;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.util.StringUtils;

import java.util.List;

public final class DistributedTracingHeaders {
	/**
	 * Each value may be null, meaning the header was absent on extraction or was not produced by
	 * the link.
	 */
	public final String dynatrace;
	public final String w3cTraceParent;
	public final String w3cTraceState;
	/**
	 * Stays Constants.ANY_SERVER_ID until setServerId is called; setHeaders never writes it into
	 * any header.
	 */
	private int serverId = Constants.ANY_SERVER_ID;

	/**
	 * No check is made here, so all three values may be null; only extract refuses to build such
	 * an instance.
	 */
	public DistributedTracingHeaders(String dynatrace, String w3cTraceParent, String w3cTraceState) {
		this.dynatrace = dynatrace;
		this.w3cTraceParent = w3cTraceParent;
		this.w3cTraceState = w3cTraceState;
	}

	/**
	 * Callback through which setHeaders writes each header; any exception it throws propagates out
	 * of setHeaders and the insert...AndSetHttpHeaders methods.
	 */
	public static interface HeaderSetter {
		void setHeader(String name, String value) throws Exception;
	}

	public static DistributedTracingHeaders fromHttpRequest(Sensor sensor, HeaderGetter getter) {
		return extract(sensor, false, getter);
	}

	/**
	 * HTTP/2 header names are lowercase, so this variant looks up "x-dynatrace" instead of the
	 * mixed-case "X-dynaTrace".
	 */
	public static DistributedTracingHeaders fromHttp2Request(Sensor sensor, HeaderGetter getter) {
		return extract(sensor, true, getter);
	}

	/**
	 * The x-dynatrace read and the W3C reads sit in separate try blocks, so a failure in one still
	 * lets the other be read. traceparent and tracestate share one block: if reading tracestate
	 * throws, the traceparent already read is kept; if traceparent throws, tracestate is never
	 * read.
	 */
	public static DistributedTracingHeaders extract(Sensor sensor, boolean lowerCaseOnly, HeaderGetter getter) {
		String dynatrace = null;
		try {
			String headerKey = lowerCaseOnly ? "x-dynatrace" : "X-dynaTrace";
			dynatrace = getter.getHeader(headerKey);
		} catch (Exception e) {
			sensor.logException(Logger.LogLevel.WARNING, "Failed to get X-dynatrace header", e);
		}

		String w3cTraceParent = null;
		String w3cTraceState = null;
		try {
			w3cTraceParent = getter.getHeader("traceparent");
			w3cTraceState = getter.getHeader("tracestate");
		} catch (Exception e) {
			sensor.logException(Logger.LogLevel.WARNING, "Failed to get traceparent/tracestate header", e);
		}

		// Null is returned only when all three are null; an empty string counts as present. For
		// example, a request with only tracestate yields an object whose other two values are
		// null.
		if (dynatrace == null && w3cTraceParent == null && w3cTraceState == null) {
			return null;
		}

		return new DistributedTracingHeaders(dynatrace, w3cTraceParent, w3cTraceState);
	}

	/**
	 * Overloads without an accessor pass null, so no existing traceparent or tracestate is found
	 * and both are always written when available.
	 */
	public static boolean insertSyncLinkAndSetHttpHeaders(TraceTag tag, Sensor sensor, HeaderSetter setter)
			throws Exception {
		return insertSyncLinkAndSetHttpHeaders(tag, sensor, setter, null);
	}

	public static boolean insertSyncLinkAndSetHttpHeaders(
			TraceTag tag, Sensor sensor, HeaderSetter setter, HttpIntrospection.HttpEntryAccessor accessor) throws Exception {
		return insertLinkAndSetHttpHeaders(tag, sensor, true, setter, accessor);
	}

	public static boolean insertAsyncLinkAndSetHttpHeaders(TraceTag tag, Sensor sensor, HeaderSetter setter)
			throws Exception {
		return insertAsyncLinkAndSetHttpHeaders(tag, sensor, setter, null);
	}

	public static boolean insertAsyncLinkAndSetHttpHeaders(
			TraceTag tag, Sensor sensor, HeaderSetter setter, HttpIntrospection.HttpEntryAccessor accessor) throws Exception {
		return insertLinkAndSetHttpHeaders(tag, sensor, false, setter, accessor);
	}

	/**
	 * TraceSettings are looked up per sensor and passed to both steps, so the link format and the
	 * headers written follow the same settings. The method returns false without touching the
	 * setter when no link could be inserted.
	 */
	public static boolean insertLinkAndSetHttpHeaders(
			TraceTag tag, Sensor sensor, boolean isSync, HeaderSetter setter, HttpIntrospection.HttpEntryAccessor accessor)
			throws Exception {
		AgentConfiguration.TraceSettings traceSettings = Agent.getConfig().getTraceSettings(sensor);
		DistributedTracingHeaders tracingHeaders = insertLink(tag, sensor.getSensorId(), isSync, traceSettings);
		if (tracingHeaders == null) return false;
		tracingHeaders.setHttpHeaders(sensor, traceSettings, setter, accessor);
		return true;
	}

	public static DistributedTracingHeaders insertSyncLink(TraceTag tag, int sensorId,
															 AgentConfiguration.TraceSettings traceSettings) {
		return insertLink(tag, sensorId, true, traceSettings);
	}

	public static DistributedTracingHeaders insertAsyncLink(TraceTag tag, int sensorId,
															  AgentConfiguration.TraceSettings traceSettings) {
		return insertLink(tag, sensorId, false, traceSettings);
	}


	/**
	 * In trace-context mode the tag builds all headers itself and its result is returned as is;
	 * otherwise only an x-dynatrace value is produced, and a null link string means no headers at
	 * all.
	 */
	public static DistributedTracingHeaders insertLink(TraceTag tag, int sensorId,
														 boolean isSync, AgentConfiguration.TraceSettings traceSettings) {
		if (traceSettings.isTraceContext()) {
			return tag.insertLinkAndGetDistributedTracingHeaders(sensorId, isSync);
		} else {
			String uplink = tag.insertLinkAndGetString(sensorId, isSync);
			if (uplink == null) return null;
			return new DistributedTracingHeaders(uplink, null, null);
		}
	}

	/**
	 * Serialize the link using the corresponding TraceContexts logic for correct header generation.
	 * @param linkHandle the link handle
	 * @param traceSettings the settings to check if link should be created as dynatrace or w3c link
	 * @param ensureTraceIdInTraceState w3c propagation options to ensure the trace id is part of the tracestate
	 * @return the serialized link as DT headers or null if serialization fails.
	 */
	public static DistributedTracingHeaders serializeLink(long linkHandle, AgentConfiguration.TraceSettings traceSettings, boolean ensureTraceIdInTraceState) {
		if (traceSettings.isTraceContext()) {
			return Links.serializeToDistributedTracingHeaders(linkHandle, ensureTraceIdInTraceState);
		} else {
			// Outside trace-context mode only the x-dynatrace value is filled, matching
			// insertLink.
			String uplink = Links.serializeToString(linkHandle);
			if (uplink == null) return null;
			return new DistributedTracingHeaders(uplink, null, null);
		}
	}

	/**
	 * Passes a null accessor, so existing W3C headers on the target are not consulted.
	 */
	public void setHttpHeaders(Sensor sensor, HeaderSetter setter) throws Exception {
		AgentConfiguration.TraceSettings traceSettings = Agent.getConfig().getTraceSettings(sensor);
		setHttpHeaders(sensor, traceSettings, setter, null);
	}

	public void setHttpHeaders(Sensor sensor, HeaderSetter setter, HttpIntrospection.HttpEntryAccessor accessor)
			throws Exception {
		AgentConfiguration.TraceSettings traceSettings = Agent.getConfig().getTraceSettings(sensor);
		setHttpHeaders(sensor, traceSettings, setter, accessor);
	}

	private void setHttpHeaders(
			Sensor sensor, AgentConfiguration.TraceSettings traceSettings, HeaderSetter setter, HttpIntrospection.HttpEntryAccessor accessor) throws Exception {
		setHeaders("HTTP header", sensor, traceSettings, setter, accessor);
	}

	/**
	 * kind is used only in debug log text; this overload always writes the mixed-case
	 * "X-dynaTrace" name.
	 */
	public void setHeaders(String kind, Sensor sensor, AgentConfiguration.TraceSettings traceSettings, HeaderSetter setter,
						   HttpIntrospection.HttpEntryAccessor accessor)
			throws Exception {
		setHeaders(kind, sensor, traceSettings, false, setter, accessor);
	}

	public void setHeaders(String kind, Sensor sensor, AgentConfiguration.TraceSettings traceSettings, boolean lowerCase,
			HeaderSetter setter)
			throws Exception {
		setHeaders(kind, sensor, traceSettings, lowerCase, setter, null);
	}


	/**
	 * The dynatrace-tagging and trace-context flags are checked independently, so the x-dynatrace
	 * header, the W3C headers, both or neither may be written. An existing traceparent always wins
	 * and ours is dropped. An existing tracestate is merged with ours, and the merged value is
	 * written back.
	 */
	public void setHeaders(String kind, Sensor sensor, AgentConfiguration.TraceSettings traceSettings, boolean lowerCase,
			HeaderSetter setter, HttpIntrospection.HttpEntryAccessor accessor) throws Exception {

		if (traceSettings.isDynatraceTagging() && dynatrace != null) {
			String headerName = lowerCase ? "x-dynatrace" : "X-dynaTrace";
			setter.setHeader(headerName, dynatrace);

			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
						"Setting " + kind + " " + headerName + " to " + dynatrace);
			}
		}

		if (traceSettings.isTraceContext()) {
			if (w3cTraceParent != null) {
				// Looked up on the target through the accessor; a null accessor or a disabled
				// option yields null, so ours is written.
				String existingW3cTraceParent = getExistingTraceContextHeader(accessor, "traceparent");
				if (existingW3cTraceParent == null) {
					setter.setHeader("traceparent", w3cTraceParent);
					if (sensor.isDebug()) {
						Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
								"Setting " + kind + " " + "traceparent" + " to " + w3cTraceParent);
					}
				} else {
					if (sensor.isDebug()) {
						Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT,
								"Skip setting " + kind + " " + "traceparent"
										+ " since it already has value " + existingW3cTraceParent);
					}
				}
			}

			if (w3cTraceState != null) {
				String existingW3cTraceState = getExistingTraceContextHeader(accessor, "tracestate");
				if (existingW3cTraceState == null) {
					setter.setHeader("tracestate", w3cTraceState);
					if (sensor.isDebug()) {
						Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
								"Setting " + kind + " " + "tracestate" + " to " + w3cTraceState);
					}
				} else {
					// The merged string is passed to the setter under "tracestate" again; whether
					// that replaces or adds a header depends on the setter.
					String updatedW3cTraceState = TraceStateParser.updateTraceState(existingW3cTraceState, w3cTraceState, sensor);
					setter.setHeader("tracestate", updatedW3cTraceState);
					if (sensor.isDebug()) {
						Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
								"Updating existing " + kind + " " + "tracestate" + " from " + existingW3cTraceState + " to " + updatedW3cTraceState);
					}
				}
			}
		}
	}

	/**
	 * Returns the first value that is neither null nor empty: for values ["", "abc"] it returns
	 * "abc", and for [""] it returns null. When optionDisableW3CTracingHeadersHandlingJava is set
	 * it always returns null, so setHeaders overwrites traceparent and writes tracestate without
	 * merging.
	 */
	private static String getExistingTraceContextHeader(HttpIntrospection.HttpEntryAccessor accessor, String header) {
		if (!AgentOptions.optionDisableW3CTracingHeadersHandlingJava && accessor != null) {
			List<String> values = accessor.getValues(header);
			if (values != null) {
				for (String value : values) {
					if (!StringUtils.isNullOrEmpty(value)) {
						return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * x-dynatrace counts only when Links recognizes it as a possible link string or mobile tag,
	 * while any non-null W3C value counts by presence alone. So an unrecognized x-dynatrace on its
	 * own gives false, but the same value alongside any traceparent gives true.
	 */
	public boolean isValid() {
		if (dynatrace != null) {
			if (Links.isPossibleLinkString(dynatrace) || Links.isPossibleMobileTag(dynatrace)) {
				return true;
			}
		}
		if (w3cTraceParent != null) {
			return true;
		}
		if (w3cTraceState != null) {
			return true;
		}

		return false;
	}

	/**
	 * Nothing is logged unless the sensor is in debug mode, and null values are skipped.
	 */
	public void logHeaders(Sensor sensor) {
		if (sensor.isDebug()) {
			if (dynatrace != null) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "X-Dynatrace: " + dynatrace);
			}
			if (w3cTraceParent != null) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "W3C trace parent: " + w3cTraceParent);
			}
			if (w3cTraceState != null) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "W3C trace state: " + w3cTraceState);
			}
		}
	}

	@Override
	public String toString() {
		return "DistributedTracingHeaders["
				+ "dt=" + dynatrace
				+ ", w3cTraceParent=" + w3cTraceParent
				+ ", w3cTraceState=" + w3cTraceState
				+ ", serverId=" + serverId
				+ "]";
	}

	/**
	 * Accepts any int without validation; it replaces the ANY_SERVER_ID default.
	 */
	public void setServerId(int newServerId) {
		this.serverId = newServerId;
	}

	public int getServerId() {
		return this.serverId;
	}

}
