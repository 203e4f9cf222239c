/*
 * Holds the keys and values shared by the special-request handlers. These are the plain-text OK/FL
 * response bodies, the field names and fixed values of the protocol-4 JSON response built by
 * ResponseBodyBuilderBP4, the query-parameter names read from mobile, beacon-page and protocol-4
 * requests, and protocol version markers. As interface fields, all of them are implicitly public
 * static final, so the modifiers written here change nothing. A class can implement the interface
 * to use the names unqualified.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

/**
 * Constants used to identify different special requests.
 */
public interface SpecialRequestConstants {
	/**
	 * These are plain-text responses for the older beacon protocols: OK(OA) on success, and
	 * FL(OA,...) on failure with the reason in parentheses. Any suffix after '|', such as
	 * enabled=false or sr=disabled, is part of the body the client receives, so editing these
	 * strings changes what clients read.
	 */
	public static final String RESPONSE_OK = "OK(OA)";
	public static final String RESPONSE_FL_PERCENTAGE = "FL(OA,Percentage)";
	public static final String RESPONSE_FL_BLOCKED = "FL(OA,Blocked)|enabled=false";
	public static final String RESPONSE_FL_BLOCKED_BROWSER ="FL(OA,Blocked,Browser)|enabled=false";
	public static final String RESPONSE_FL_BLOCKED_IP ="FL(OA,Blocked,IP)|enabled=false";
	public static final String RESPONSE_FL_BLOCKED_DNT = "FL(OA,Blocked,DNT)|enabled=false";
	public static final String RESPONSE_FL_NO_PARAMS = "FL(OA,NoParams)";
	public static final String RESPONSE_FL_NO_COOKIES = "FL(OA,NoCookies)";
	public static final String RESPONSE_FL_OVERSIZE = "FL(OA,PostBodyTooBig)";
	public static final String RESPONSE_FL_DISABLED = "FL(OA,uemDisabled)|enabled=false";
	public static final String RESPONSE_FL_NO_REPLAY_LICENSE = "FL(OA,SessionReplayDisabled)";
	public static final String RESPONSE_FL_ORIGIN = "FL(OA,Origin)";
	public static final String RESPONSE_FL_MIN_JS_VERSION_SESSION_REPLAY = "FL(OA,minJSAgentVersionForSR)|sr=disabled";
	public static final String RESPONSE_FL_CLUSTER_TIME_UNAVAILABLE = "FL(OA,ClusterTimeUnavailable)";
	public static final String RESPONSE_FL_ENVIRONMENT_MISMATCH = "FL(OA,EnvironmentMismatch)";
	/**
	 * Failure body without a reason part.
	 */
	public static final String RESPONSE_FL = "FL(OA)";

	// Errors from Java agent
	public static final String RESPONSE_FL_NO_APP_PARAMETER = "FL(OA,AppMissing)";
	public static final String RESPONSE_FL_APP_PARAMETER_UNKNOWN = "FL(OA,AppUnknown)";

	// BPV3
	public static final String RESPONSE_FL_BPV3_DISABLED = "FL(OA,bpv3Disabled)|enabled=false";

	// BP4 JSON response format constants
	public static final String RESPONSE_BP4_STATUS_FIELD = "status";
	/**
	 * Top-level keys of the protocol-4 JSON body; ResponseBodyBuilderBP4.build writes each one
	 * only when its value is set.
	 */
	public static final String RESPONSE_BP4_HANDLER_FIELD = "handler";
	public static final String RESPONSE_BP4_ERROR_CODE_FIELD = "errorCode";
	public static final String RESPONSE_BP4_ERROR_REASON_FIELD = "errorReason";
	public static final String RESPONSE_BP4_DEBUG_INFO_FIELD = "debugInfo";
	public static final String RESPONSE_BP4_QUERY_STRING_FIELD = "queryString";
	public static final String RESPONSE_BP4_QUERY_REVISION_FIELD =  "revision";
	public static final String RESPONSE_BP4_ENVIRONMENT_CONFIG_FIELD =  "environmentConfig";
	/**
	 * Keys inside the environmentConfig and appConfig objects; ResponseBodyBuilderBP4 does not use
	 * them and passes those objects through as UemConfiguration supplies them.
	 */
	public static final String RESPONSE_BP4_ENVIRONMENT_CONFIG_ENVIRONMENT_ID_FIELD = "environmentId";
	public static final String RESPONSE_BP4_ENVIRONMENT_CONFIG_TENANT_ID_FIELD = "tenantId";
	public static final String RESPONSE_BP4_APP_CONFIG_FIELD = "appConfig";
	public static final String RESPONSE_BP4_APP_CONFIG_APPLICATION_ID_FIELD = "app";
	public static final String RESPONSE_BP4_APP_CONFIG_ACTIVE_MODULES_FIELD = "modules";
	public static final String RESPONSE_BP4_APP_CONFIG_MAX_BEACON_SIZE_FIELD = "maxBeaconSize";
	public static final String RESPONSE_BP4_APP_CONFIG_MAX_EVENT_SIZE_FIELD = "maxEventSize";
	public static final String RESPONSE_BP4_APP_CONFIG_BEACON_ENDPOINT_FIELD = "beaconEndpoint";
	public static final String RESPONSE_BP4_APP_CONFIG_AGENT_URI_FIELD = "agentUri";
	public static final String RESPONSE_BP4_DYNAMIC_CONFIG_FIELD = "dynamicConfig";
	public static final String RESPONSE_BP4_DYNAMIC_CONFIG_STATE_FIELD = "state";

	/**
	 * Values for the status, handler and dynamicConfig state keys. success and error choose the
	 * status, and the builder starts with the enabled state, which dynamicConfigStateEnabled will
	 * not use to replace priority=high.
	 */
	public static final String RESPONSE_BP4_STATUS_OK ="OK";
	public static final String RESPONSE_BP4_STATUS_ERROR = "ERROR";
	public static final String RESPONSE_BP4_HANDLER_OA = "OA";
	public static final String RESPONSE_BP4_DYNAMIC_CONFIG_STATE_ENABLED = "enabled";
	public static final String RESPONSE_BP4_DYNAMIC_CONFIG_STATE_DISABLED = "disabled";
	public static final String RESPONSE_BP4_DYNAMIC_CONFIG_STATE_HIGH_PRIORITY = "priority=high";

	// Beacon protocol version prefix - if found on the beginning of a beacon payload, indicates Version-2 protocol is being used
	public static final String BEACON_VERSION_2_PREFIX = "type=";

	/**
	 * Numeric protocol versions; version 1 and 2 beacons are handled by UemSignalMessageRequestV1
	 * and UemSignalMessageRequestV2.
	 */
	public static final int BEACON_VERSION_1 = 1;
	public static final int BEACON_VERSION_2 = 2;
	public static final int BEACON_VERSION_3 = 3;
	public static final int BEACON_VERSION_4 = 4;

	//query params from Mobile SDKs
	public static final String BEACON_MOBILE_QUERY_INFO = "mobileinfo";
	public static final String BEACON_MOBILE_QUERY_APPNAME = "appName";
	/**
	 * Several names here share a value with constants in other groups ("app" three times, "si"
	 * twice), so the constant that applies depends on the kind of request being parsed, not on the
	 * string alone.
	 */
	public static final String BEACON_MOBILE_QUERY_APP = "app";
	public static final String BEACON_MOBILE_QUERY_NEW_SESSION = "ns";
	public static final String BEACON_MOBILE_QUERY_RESPONSE_TYPE = "resp";
	public static final String BEACON_MOBILE_QUERY_RESPONSE_TYPE_JSON = "json";
	public static final String BEACON_MOBILE_PARAM_CONFIG_TIMESTAMP = "cts";
	public static final String BEACON_MOBILE_PARAM_SESSION_ID = "si";
	public static final String COLLECTOR_MOBILE_QUERY_MOBILE = "m";
	
	//query params from UEM Beacon Page
	public static final String BEACONPAGE_TROUBLESHOOT = "check";
	/**
	 * There are two keys for the request type, ty being the V4 one; the BEACONPAGE_TYPE_VALUE_*
	 * constants below are the values expected for them.
	 */
	public static final String BEACONPAGE_TYPE = "type";
	public static final String BEACONPAGE_TYPE_V4 = "ty";
	public static final String BEACONPAGE_UEM_DEBUG_INFO = "debuginfo";
	public static final String BEACONPAGE_HEALTHCHEK_QUERY_INFO = "healthcheck";
	public static final String BEACONPAGE_MOBILE_TIME_SYNC = "mts";
	public static final String BEACONPAGE_MOBILE_TIME_SYNC_T1 = "t1";
	public static final String BEACONPAGE_MOBILE_TIME_SYNC_T2 = "t2";
	public static final String BEACON_AGENT_VERSION = "va";
	public static final String BEACON_PARAM_SESSION = "session";
	public static final String BEACON_PARAM_FLAVOR = "flavor";
	public static final String BEACON_PARAM_REFERER = "referer";
	public static final String BEACON_PARAM_VISITID = "visitID";
	public static final String BEACON_PARAM_SESSION_OBFUSCATED = "sn";
	public static final String BEACON_PARAM_REFERER_OBFUSCATED = "rf";
	public static final String BEACON_PARAM_VISITID_OBFUSCATED = "vi";
	public static final String JS_AGENT_BOOTSTRAP_APPID_PARAM = "app";
	public static final String BEACON_FLAVOR_CORS = "cors";
	public static final String BEACON_PARAM_CONTENT_TYPE = "contentType";
	public static final String BEACON_PARAM_MODIFIED_SINCE = "modifiedSince";
	public static final String BEACONPAGE_TYPE_VALUE_JS = "js";
	public static final String BEACONPAGE_TYPE_VALUE_MB = "mb";
	public static final String BEACONPAGE_TYPE_VALUE_OK = "ok";
	public static final String BEACONPAGE_TYPE_VALUE_JS3 = "js3";
	/**
	 * Expected values for the protocol-version, data-generator-vendor and priority parameters;
	 * BEACON_PROTOCOL_VERSION_VALUE_4 is the string form of BEACON_VERSION_4.
	 */
	public static final String BEACON_PROTOCOL_VERSION_VALUE_4 = "4";
	public static final String BEACON_DATA_GENERATOR_VENDOR_VALUE_DYNATRACE = "dynatrace";
	public static final String BEACON_PRIORITY_VALUE_HIGH = "high";

	// query params for BeaconProtocol 4
	public static final String BEACON_PARAM_JS_AGENT_VERSION  = "v";
	/**
	 * Most protocol-4 keys are two letters long. qc and bc carry CRC values, whose upper bound is
	 * MAX_QUERYSTRING_CRC_VALUE, kept as a Long because 4294967295 exceeds the int range.
	 */
	public static final String BEACON_PARAM_PLATFORM_TYPE = "pt";
	public static final String BEACON_PARAM_ENVIRONMENT = "en";
	public static final String BEACON_PARAM_PROTOCOL_VERSION = "pv";
	public static final String BEACON_PARAM_END = "end";
	public static final String BEACON_PARAM_DATA_GENERATOR_VENDOR = "vn";
	public static final String BEACON_PARAM_DATA_GENERATOR_VERSION = "gv";
	public static final String BEACON_PARAM_APPLICATION_ID = "ai";
	public static final String BEACON_PARAM_DO_NOT_TRACK = "DNT";
	public static final String BEACON_PARAM_QUERYSTRING_CRC = "qc";
	public static final String BEACON_PARAM_CONTENT_TYPE_SHORT = "cy";
	public static final String BEACON_PARAM_SEND_TIMESTAMP = "st";
	public static final String BEACON_PARAM_CONFIGURATION_REVISION = "cr";
	public static final String BEACON_PARAM_PRIORITY = "pr";
	public static final String BEACON_PARAM_SESSION_INFORMATION = "si";
	public static final String BEACON_PARAM_POST_BODY_CRC = "bc";

	// SessionInformation constants
	public static final String BEACON_SESSION_INFORMATION_PREFIX = "v_4_";
	/**
	 * Keys used inside the si session-information parameter, alongside
	 * BEACON_SESSION_INFORMATION_PREFIX.
	 */
	public static final String BEACON_SESSION_INFORMATION_SESSION_ID = "sn";
	public static final String BEACON_SESSION_INFORMATION_OVERLOAD_PREVENTION_STATE = "ol";
	public static final String BEACON_SESSION_INFORMATION_APPLICATION_STATE = "app";

	// CRC constants
	public static final Long MAX_QUERYSTRING_CRC_VALUE = 4294967295L;	// Max. value of Crc32
}
