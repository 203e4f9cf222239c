/*
 * Finds the agent's own member in a W3C tracestate by searching for a key built from the hex
 * tenant and cluster ids plus "@dt=", then reads, strips or replaces that member.
 * getDynatraceTagIndexes does the search and returns the member's boundaries. The public and
 * private extractors, removeDynatraceTagFromTraceState and updateTraceState all slice the string
 * with those boundaries. updateTraceState puts the newer member in front of the remaining members.
 * getServerIdFromDynatraceTag parses a hex server id from an extracted value, falling back to
 * Constants.ANY_SERVER_ID.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.StringUtils;

public class TraceStateParser {
	private static class Indexes {
		private final int prefixPos;
		private final int startPos;
		private final int endPos;

		public Indexes(final int prefixPos, final int startPos, final int endPos) {
			this.prefixPos = prefixPos;
			this.startPos = startPos;
			this.endPos = endPos;
		}
	}

	/**
	 * Returns only the value, without the key, or null when nothing matches; e.g. with tenant 31
	 * and cluster 2 the key is "1f-2@dt=", so "x=1,1f-2@dt=fw4;5;0,y=2" yields "fw4;5;0".
	 */
	public static String extractDynatraceTagValue(final String traceState, final Sensor sensor) {
		final Indexes indexes = getDynatraceTagIndexes(traceState, sensor);
		if (indexes == null) {
			return null;
		}

		final String ret = traceState.substring(indexes.startPos, indexes.endPos);
		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
					"found suitable trace info '%s' in w3c tracstate '%s'.", ret, traceState);
		}
		return ret;
	}

	public static int getServerIdFromDynatraceTag(String dynatraceTag, final Sensor sensor) {
		if (StringUtils.isNullOrEmpty(dynatraceTag)) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "TraceStateParser - given tag was null or empty. returning ANY_SERVER_ID");
			}
			return Constants.ANY_SERVER_ID;
		}

		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO, "TraceStateParser - attempting to extract serverId from dt-vendorinfo '%s'", dynatraceTag);
		}

		// Only values beginning with fw2, fw3 or fw4 are parsed further; any other format falls
		// back to ANY_SERVER_ID.
		if (!(dynatraceTag.startsWith("fw2") || dynatraceTag.startsWith("fw3") || dynatraceTag.startsWith("fw4"))) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "TraceStateParser - unexpected tag format '%s'. Returning ANY_SERVER_ID", dynatraceTag);
			}
			return Constants.ANY_SERVER_ID;
		}

		final String[] parts = StringUtils.split(dynatraceTag, ';');
		// When a fifth field exists it is read as hex with -1 as fallback, and any negative result
		// abandons parsing with ANY_SERVER_ID.
		if (parts != null && parts.length > 4) {
			// parts[4] is the linkId
			int linkId = HexUtil.tryParse(parts[4], -1);
			if (linkId < 0) {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT,
							"TraceStateParser - found negative linkId '%d' (from '%s') in dt tag. Returning ANY_SERVER_ID", linkId, parts[4]);
				}
				return Constants.ANY_SERVER_ID;
			}
		}

		if (parts == null || parts.length < 2) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "TraceStateParser - unable to parse '%s'. Returning ANY_SERVER_ID", dynatraceTag);
			}
			return Constants.ANY_SERVER_ID;
		}
		// The second field is the server id in hex, e.g. "fw4;3e8;..." gives 1000; ANY_SERVER_ID
		// is passed as the fallback.
		int ret = HexUtil.tryParse(parts[1], Constants.ANY_SERVER_ID);
		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
					"TraceStateParser - parsed serverId '%d' from part '%s'", ret, parts[1]);
		}
		return ret;
	}

	/**
	 * Takes the newly available w3c tracestate with possibly the dynatrace tag and puts this tag in front of the existing tracestate
	 * (e.g.: now included in outgoing request) but removes the old dynatrace tag.
	 *
	 * @param toUpdateTraceState the possibly already existing tracstate containing a dynatrace tag already.
	 * @param takeFromTraceState the new, entire tracestate, probably with a dynatrace too (to remove the old dt tag in toUpdateTraceState)
	 * @param sensor the sensor configuration
	 * @return updated tracestate to use as outgoing w3c tracestate
	 */
	public static String updateTraceState(final String toUpdateTraceState, String takeFromTraceState, Sensor sensor) {
		// With nothing to update, the new tracestate is returned whole, even when it is null.
		if (StringUtils.isNullOrEmpty(toUpdateTraceState)) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"toUpdateTraceState was empty or null, so returning takeFromTraceState whole: %s.", takeFromTraceState);
			}
			return takeFromTraceState;
		}

		// The whole member, key included, is taken so it can be prepended to the old state
		// unchanged.
		String newDynatraceTag = extractDynatraceTag(takeFromTraceState, sensor);
		if (StringUtils.isNullOrEmpty(newDynatraceTag)) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"no dynatrace tag found in new tracestate '%s' so returning toUpdateTraceState as is.", takeFromTraceState);
			}
			return toUpdateTraceState;
		}

		// A plain substring check; if the exact member is already present, no second copy is
		// added.
		if (toUpdateTraceState.contains(newDynatraceTag)) {
			// just return as is if the new dynatrace tag is already contained in tracestate
			return toUpdateTraceState;
		}

		// remove old tag
		String toUpdateTraceStateWithoutDynatrace = removeDynatraceTagFromTraceState(toUpdateTraceState, sensor);
		// If the old state held only the agent member, the new member stands alone so no stray
		// comma is left.
		if (StringUtils.isNullOrEmpty(toUpdateTraceStateWithoutDynatrace)) {
			return newDynatraceTag;
		}

		// The new member goes first and the other members keep their order.
		return newDynatraceTag + "," + toUpdateTraceStateWithoutDynatrace;
	}

	public static String removeDynatraceTagFromTraceState(String traceState, Sensor sensor) {
		final Indexes indexes = getDynatraceTagIndexes(traceState, sensor);
		if (indexes == null) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"no dynatrace tag found to remove in tracestate '%s' so returning it as is.", traceState);
			}
			return traceState;
		}

		final String ret;
		// The member is the whole string, so nothing remains.
		if (indexes.prefixPos == 0 && indexes.endPos == traceState.length()) {
			ret = "";
		} else if (indexes.endPos == traceState.length()) {
			ret = traceState.substring(0, indexes.prefixPos - 1);
		} else if (indexes.prefixPos == 0) {
			// First member: endPos + 1 skips the comma that follows it.
			ret = traceState.substring(indexes.endPos + 1);
		} else {
			// Middle member: keeps the comma before the key and drops the one after the value,
			// e.g. "a=1,K=v,b=2" becomes "a=1," + "b=2".
			ret = traceState.substring(0, indexes.prefixPos) + traceState.substring(indexes.endPos + 1);
		}

		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
					"found and removed suitable dynatrace tag from '%s' to new '%s'.", traceState, ret);
		}
		return ret;
	}

	private static Indexes getDynatraceTagIndexes(String traceState, final Sensor sensor) {
		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
					"Attempting to extract dynatrace tag from w3c tracestate '%s'", traceState);
		}
		if (StringUtils.isNullOrEmpty(traceState)) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "w3c tracestate was null or empty. returning null");
			}
			return null;
		}

		String expectedPrefix = getExpectedPrefix();

		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
					"expecting prefix '%s' from tenantId '%d' and clusterId '%s' to be contained in w3c tracestate", expectedPrefix, Agent.getTenantId(), Agent.getClusterId());
		}
		// Only the first occurrence of the key is used.
		int pos = traceState.indexOf(expectedPrefix);
		if (pos == -1) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "did not find prefix in w3c tracstate '%s'. Returning null", traceState);
			}
			return null;
		}

		int startPos = pos + expectedPrefix.length();
		// The value ends at the next comma; with no comma it runs to the end of the string.
		int endPos = traceState.indexOf(',', startPos);

		if (endPos == -1) {
			endPos = traceState.length();
		}
		return new Indexes(pos, startPos, endPos);
	}


	/**
	 * Unlike extractDynatraceTagValue, slicing starts at prefixPos, so the result includes the
	 * key.
	 */
	private static String extractDynatraceTag(String traceState, final Sensor sensor) {
		final Indexes indexes = getDynatraceTagIndexes(traceState, sensor);
		if (indexes == null) {
			return null;
		}

		final String ret = traceState.substring(indexes.prefixPos, indexes.endPos);
		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
					"found suitable trace info '%s' in w3c tracstate '%s'.", ret, traceState);
		}
		return ret;
	}

	private static String getExpectedPrefix() {
		// Ids are unpadded lowercase hex, e.g. tenant 255 and cluster 16 give "ff-10@dt=".
		return Integer.toHexString(Agent.getTenantId()) + "-" + Integer.toHexString(Agent.getClusterId()) + "@dt=";
	}
}
