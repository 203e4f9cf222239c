package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.util.StringUtils;

/**
 * Derives the server id from a tagging header; 0 means any server, and is used for every
 * unsupported or rejected header.
 */
public final class TagParser {

	// MT_ci_ti_si_li_cm[_bgf]
	public static final String MOBILE_TAGGING_PREFIX = "MT_";
	private static final int MOBILE_TAGGING_MINVERSION = 3;
	public static final String MOBILE_TAGGING_PREFIX_UNVERSIONED = "MT";
	private static final int INITIAL_MAGIC_CLUSTER_ID = 666;
	private final int taggingServerId;
	private final boolean mobile;
	private boolean foreignTag = false;

	public TagParser(final String xDynatraceRequestHeader, final Sensor sensor) {
		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
					"TagParser - trying to extract a serverid from taggingHeader '%s'",
					xDynatraceRequestHeader);
		}

		// Link strings are checked before mobile tags, so a header that matches both is treated as
		// a link.
		if (Links.isPossibleLinkString(xDynatraceRequestHeader)) {
			mobile = false;
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"TagParser - given taggingHeader seems to be a regular uplink");
			}
			taggingServerId = determineTaggingServerId(xDynatraceRequestHeader, sensor);
		} else if (isMobileTaggingHeader(xDynatraceRequestHeader, sensor)) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"TagParser - given taggingHeader seems to be a mobile tagging header");
			}
			mobile = true;
			taggingServerId = extractServerIdFromMobileTag(xDynatraceRequestHeader, sensor);
			// Returns early, so the summary debug log below is written only for link and
			// unsupported headers.
			return;
		} else {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"TagParser - given taggingHeader appears to be unsupported/invalid format. Will return ANY_SERVER_ID");
			}
			mobile = false;
			taggingServerId = Constants.ANY_SERVER_ID;
		}

		if (sensor.isDebug()) {
			Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
					"TagParser.<init> - mobile: %b, taggingServerId: %d", mobile,
					taggingServerId);
		}
	}

	/**
	 * Note: even if a (valid) serverID can be extracted, it can happen that the TaggingHeader contains an invalid ClusterId or LinkId (-1). In that case, the returned serverId is actually
	 * always 0 (ANY_SERVER_ID).
	 * 
	 * @param sensor
	 */
	private int determineTaggingServerId(final String xDynatraceRequestHeader, final Sensor sensor) {
		// Header format:
		// The header will have up to seven components separated by
		// semicolons (;)
		// "#;#;#[;#][;#][;#][;#]"
		// format: vers, cluster id, server id, time stamp, hops, linkid, tenantId
		// !!!! we use server id !!!!

		try {
			// Checks run in order link id, tenant id, cluster id; only a tenant or cluster
			// mismatch marks the tag as foreign.
			String parts[] = StringUtils.split(xDynatraceRequestHeader, ';');

			if (!hasValidLinkId(parts, sensor)) {
				return Constants.ANY_SERVER_ID;
			}

			if (!hasValidTenantId(parts, sensor)) {
				return Constants.ANY_SERVER_ID;
			}

			if (!hasValidClusterId(xDynatraceRequestHeader, parts, sensor)) {
				return Constants.ANY_SERVER_ID;
			}

			if (parts.length > 2) {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
							"TagParser - trying to parse serverId from '%s'", parts[2]);
				}

				// A header with fewer than three parts falls through to 0; a non-numeric part
				// anywhere checked also yields 0 through the catch.
				return Integer.parseInt(parts[2]);
			}
		} catch (final NumberFormatException ex) {
			if (sensor.isDebug()) {
				Logger.logException(Logger.LogLevel.DEBUG, sensor.getLoggingPrefix(),
						"TagParser - error while parsing part of taggingHeader. Will return ANY_SERVER_ID", ex, true);
			}
		}

		return Constants.ANY_SERVER_ID;
	}

	public int getTaggingServerId() {
		return taggingServerId;
	}

	public boolean isMobile() {
		return mobile;
	}

	private static boolean hasValidLinkId(final String[] parts, final Sensor sensor) {
		// check linkId (if present, linkId is index 5)
		// a tagging-header with a negative LinkId does not identify a server where the current request would have come from
		if (parts.length > 5) {
			// May throw NumberFormatException, which the caller catches and turns into 0.
			int linkId = Integer.parseInt(parts[5]);
			if (linkId < 0) {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
							"TagParser - taggingHeader will NOT be used to determine the serverId - linkId '%d' is negative. Will return ANY_SERVER_ID",
							linkId);
				}
				// we want to skip this header, since the linkId is invalid
				return false;
			}
		}

		return true;
	}

	/*
	 * Verify that the ClusterID matches the REAL ClusterID.
	 */
	private boolean hasValidClusterId(final String taggingHeaderValue, final String[] parts,
			final Sensor sensor) {
		int currentClusterId = Agent.getClusterId();
		// While the agent's cluster id is still the initial value or -1, any cluster id in the
		// header is accepted.
		if (currentClusterId == INITIAL_MAGIC_CLUSTER_ID || currentClusterId == -1) {
			// the agent's clusterId is not known yet, so the check is skipped

			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"TagParser - skipping clusterId check because the agent's clusterId '%d' either isn't initialized or cluster connection isn't established yet",
						currentClusterId);
			}

			return true;
		}

		// check clusterId (if present, clusterId is index 1)
		if (parts.length > 1) {
			// Non-numeric cluster id throws here and is handled by the caller, without setting
			// foreignTag.
			int clusterId = Integer.parseInt(parts[1]);

			if (clusterId != currentClusterId) {
				// not for us
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
							"TagParser - clusterId '%d' on taggingHeader does not match the actual agent's clusterId '%s'. Will return ANY_SERVER_ID",
							clusterId, Agent.getClusterId());
				}
				foreignTag = true;
				return false;
			}
		}

		return true;
	}

	/*
	 * Verify that the tenantId matches the REAL tenantId.
	 */
	private boolean hasValidTenantId(final String[] parts, final Sensor sensor) {
		// check tenant (if present, tenant id is index 6)
		// a tagging-header with a non-matching tenantId does not identify a server where the current request would have come from
		if (parts.length > 6) {
			int tenantId = Integer.parseInt(parts[6]);
			if (tenantId != Agent.getTenantId()) {
				if (sensor.isDebug()) {
					Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
							"TagParser - tenantId '%d' on taggingHeader does not match the actual agent's tenantId '%d'. Will return ANY_SERVER_ID",
							tenantId, Agent.getTenantId());
				}

				// we want to skip this header, since the tenantId is invalid
				foreignTag = true;
				return false;
			}
		}

		return true;
	}

	private static boolean isMobileTaggingHeader(final String xDynatraceRequestHeader, final Sensor sensor) {
		// important: versioned tags with major < 3 are treated as invalid tags
		if ((xDynatraceRequestHeader != null) && xDynatraceRequestHeader.startsWith(MOBILE_TAGGING_PREFIX)) {
			return parseMobileProtocolVersion(xDynatraceRequestHeader, sensor)
					>= MOBILE_TAGGING_MINVERSION;
		}

		return false;
	}

	public static int extractServerIdFromMobileTag(final String mobileTag, final Sensor sensor) {

		// A tag ending in "_0" is rejected before its version is parsed.
		if (mobileTag.endsWith("_0")) {
			// this is an explicitly invalid tagging id. will not be used.
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"TagParser - mobileTag '%s' will NOT be used to determine serverId, since it is marked as invalid. Will return ANY_SERVER_ID",
						mobileTag);
			}

			return Constants.ANY_SERVER_ID;
		}

		int protocolVersion = parseMobileProtocolVersion(mobileTag, sensor);

		if (protocolVersion < MOBILE_TAGGING_MINVERSION) {
			// do not parse versions below this min-version
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						"TagParser - mobileTag '%s' will NOT determine the serverId, since its version '%d' is below the supported min-version. Will return ANY_SERVER_ID",
						mobileTag, protocolVersion);
			}

			return Constants.ANY_SERVER_ID;
		}

		try {
			// the serverId is the part between "MT_<version>_" and the next "_" char
			final String serverIdPrefix = MOBILE_TAGGING_PREFIX + String.valueOf(protocolVersion) + "_";
			// If no '_' follows the server id, idx is -1, substring throws and the method returns
			// 0; e.g. "MT_3_42_1" gives 42.
			int idx = mobileTag.indexOf('_', serverIdPrefix.length());

			return Integer.parseInt(mobileTag.substring(serverIdPrefix.length(), idx));
		} catch (final Exception ex) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.INFO,
						String.format(
								"TagParser - error when trying to parse serverId from mobile taggingHeader '%s': %s",
								mobileTag, ex.getMessage()));
			}
		}

		return Constants.ANY_SERVER_ID;
	}

	/**
	 * Returns the number between "MT_" and the next '_', or -1 if it is missing or not an int;
	 * e.g. "MT_3_42" gives 3.
	 */
	static int parseMobileProtocolVersion(final String mobileTag, final Sensor sensor) {
		// this would correspond to the start index of the (required) "_" char that follows the version number
		int idx = mobileTag.indexOf('_', MOBILE_TAGGING_PREFIX.length() + 1);

		try {
			return Integer.parseInt(mobileTag.substring(MOBILE_TAGGING_PREFIX.length(), idx));
		} catch (final Exception ex) {
			if (sensor.isDebug()) {
				Logger.logException(Logger.LogLevel.DEBUG, sensor.getLoggingPrefix(),
						String.format("TagParser - error parsing protocol version from mobile tag '%s'", mobileTag),
						ex);
			}
			return -1;
		}
	}

	public boolean isForeignTag() {
		return foreignTag;
	}
}
