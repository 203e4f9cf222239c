/*
 * Holds the JSON-style key names used to read and write the RUM/UEM agent configuration, grouped
 * by the configuration section they belong to, together with the enums whose values appear in that
 * configuration. Several enums carry a second encoding beside their name: protobuf numbers for
 * application detection and match targets, native enum ids for IP masking and content types,
 * single-bit flags for behaviors, and the header text for SameSite cookies. The lookups
 * fromNativeEnumId turn a native id back into a constant and return null when nothing matches.
 * Nothing here holds mutable state, so its members can be used in any order.
 */
package com.dynatrace.agent.introspection.uem.constants;

import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.DomainMatchesPattern;
import com.dynatrace.agent.util.stringpattern.StringPatternMatcher;

/**
 * As interface members, every field is implicitly public static final and every nested enum is
 * implicitly static, so implementing classes and callers read these constants directly without
 * instantiation.
 */
public interface SerializationConstants {

	String REVISION = "revision";
	String RUM_LICENSE_AVAILABLE = "isRUMEnabledByLicense";

	String APPLICATION_DETECTION_CONFIGURATION = "detectionConfiguration";

	String APPLICATION_CONFIGURATIONS = "applicationConfigurations";

	String DEFAULT_RUM_CONFIGURATION = "defaultRUMConfiguration";

	String RESOURCE_CAPTURE_CONFIGURATION = "resourceCaptureConfiguration";

	String RESOURCE_CAPTURE_SAMPLING_MILLIS_PERCENTAGE = "resourceCaptureSamplingMilliperc";

	String RESOURCE_CAPTURE_SETTINGS_CSS_SAMPLING_RATE_MILLIS_PERCENTAGE = "css";

	// Application Configurations
	String APPLICATION_CONFIGURATIONS_ENTRIES = "entries";
	/**
	 * Holds the same string as APPLICATION_CONFIGURATION_APP_AGENT_OPTIONS, so both constants
	 * address one key name; renaming one alone would make them name different keys.
	 */
	String APPLICATION_CONFIGURATIONS_APP_AGENT_OPTIONS = "appAgentOptions";

	String APPLICATION_CONFIGURATION_APPID = "applicationId";
	String APPLICATION_CONFIGURATION_APPMEID = "applicationMEId";
	String APPLICATION_CONFIGURATION_APP_AGENT_OPTIONS = "appAgentOptions";
	String APPLICATION_CONFIGURATION_JSAGENT_VERSION = "jsAgentVersion";
	String APPLICATION_CONFIGURATION_TIMESTAMP = "timestamp";
	/**
	 * Holds the same string as APPAGENTOPTIONS_APPLICATION_ID, though the two are listed under
	 * different sections.
	 */
	String APPLICATION_CONFIGURATION_APP = "app";

	// AppAgentOptions
	String APPAGENTOPTIONS_APPLICATION_ID = "app";
	String APPAGENTOPTIONS_ACTIVE_MODULES = "modules";
	String APPAGENTOPTIONS_MAX_BEACON_SIZE = "maxBeaconSize";
	String APPAGENTOPTIONS_MAX_EVENT_SIZE = "maxEventSize";
	String APPAGENTOPTIONS_BEACON_ENDPOINT = "beaconEndpoint";
	String APPAGENTOPTIONS_AGENT_URI = "agentUri";

	// Application Detection Config
	String APPLICATION_DETECTION_CREATEPERHOSTNAME = "createPerHostname";
	String APPLICATION_DETECTION_DETECTIONRULES = "detectionRules";
	String APPLICATION_DETECTION_FILTERCONFIG = "filterConfig";
	String SERVICEDETECTIONRULE_TARGETSERVICEPATTERN = "targetServicePattern";
	/**
	 * Short keys such as "domain", "pattern", "matcher", "caseSensitive" and "version" are reused
	 * by several constants in different sections, so equal strings across sections do not make the
	 * constants interchangeable by name.
	 */
	String APPLICATION_FILTER_CONFIG_DOMAIN = "domain";
	String APPLICATION_FILTER_CONFIG_DOMAINMATCH = "domainMatch";
	String APPLICATION_FILTER_CONFIG_CASE_SENSITIVE = "caseSensitive";
	String APPLICATION_FILTER_CONFIG_TARGET = "target";

	/**
	 * Each constant pairs a StringPatternMatcher with two protobuf numbers: one for the
	 * application match type and one for the general match type. The application numbers do not
	 * follow declaration order (contains is 1, starts 2, ends 3, withinDomain 4, equals 5), so
	 * ordinal() cannot stand in for getAppMatchTypeProtobufNumber().
	 */
	@GraalNativeInitializeAtBuildTime
	enum ApplicationDetectionMatcher {
		starts(MatchType.STARTS, 2),
		contains(MatchType.CONTAINS, 1),
		ends(MatchType.ENDS, 3),
		/**
		 * Unlike the others, this constant does not come from a MatchType: one
		 * DomainMatchesPattern instance is created when the enum initializes and is shared by
		 * every use, and its general match type number is given as 0 explicitly.
		 */
		withinDomain(new DomainMatchesPattern(), 4, 0),
		equals(MatchType.EQUALS, 5);

		private final StringPatternMatcher patternMatcher;
		private final int protobufAppMatchTypeNumber;
		private final int protobufMatchTypeNumber;

		/**
		 * Passes the MatchType itself as the pattern matcher, which compiles only because
		 * MatchType is a StringPatternMatcher, and takes the general protobuf number from
		 * matchType.getProtoMessage().
		 */
		ApplicationDetectionMatcher(MatchType matchType, int protobufAppMatchTypeNumber) {
			this(matchType, protobufAppMatchTypeNumber, matchType.getProtoMessage());
		}

		ApplicationDetectionMatcher(StringPatternMatcher patternMatcher, int protobufAppMatchTypeNumber, int protobufMatchTypeNumber) {
			this.patternMatcher = patternMatcher;
			this.protobufAppMatchTypeNumber = protobufAppMatchTypeNumber;
			this.protobufMatchTypeNumber = protobufMatchTypeNumber;
		}

		public final int getAppMatchTypeProtobufNumber() {
			return protobufAppMatchTypeNumber;
		}

		public final int getMatchTypeProtobufNumber() {
			return protobufMatchTypeNumber;
		}

		public final StringPatternMatcher getPatternMatcher() {
			return patternMatcher;
		}
	}

	/**
	 * Maps what a detection rule is matched against to its protobuf number: url is 1 and domain is
	 * 2.
	 */
	enum ApplicationMatchTarget {
		url(1),
		domain(2);

		private final int protoNumber;

		ApplicationMatchTarget(int protoNumber) {
			this.protoNumber = protoNumber;
		}

		public int getProtoNumber() {
			return protoNumber;
		}
	}

	// UemSettings
	String APPLICATION_UEM_SETTINGS = "uemSettings";
	String APPLICATION_UEM_SETTINGS_ENABLED = "enabled";
	String APPLICATION_UEM_SETTINGS_CAPTURE_SERVER_SIDE = "captureServerSide";
	String APPLICATION_UEM_SETTINGS_AGENT_LOCATION = "agentLocation";
	String APPLICATION_UEM_SETTINGS_DEBUG_AGENT_LOCATION = "debugAgentLocation";
	String APPLICATION_UEM_SETTINGS_CUSTOM_CONFIG_PROPS = "agentOptions";
	String APPLICATION_UEM_SETTINGS_FEATURE_HASH = "featureHash";
	String APPLICATION_UEM_SETTINGS_BEACON_PATH = "beaconPath";
	String APPLICATION_UEM_SETTINGS_SECURE_STATE_COOKIE = "secureStateCookie";
	String APPLICATION_UEM_SETTINGS_SUPPRESS_STATE_COOKIE = "suppressStateCookie";
	String APPLICATION_UEM_SETTINGS_SESSION_REPLAY_ENABLED = "sessionReplayEnabled";
	String APPLICATION_UEM_SETTINGS_MIN_JS_AGENT_VERSION_FOR_SESSION_REPLAY = "minJsAgentVersionForSessionReplay";
	String APPLICATION_UEM_SETTINGS_INJECTIONMODE = "injectionMode";
	String APPLICATION_UEM_SETTINGS_INJECTIONPOINT = "injectionPoint";
	String APPLICATION_UEM_SETTINGS_INJECTIONPOINT_CLASS = "injectionPointClass";
	String APPLICATION_UEM_SETTINGS_INJECTION_RULES = "injectionRules";
	@Deprecated
	String APPLICATION_UEM_SETTINGS_INJECTION_INLINE = "injectInline";
	String APPLICATION_UEM_SETTINGS_INJECTION_STRATEGY = "injectionStrategy";
	String APPLICATION_UEM_SETTINGS_INIT_FEATURE_HASH = "initFeatureHash";

	/**
	 * Enum valueOf lookups are case-sensitive, so these lowercase names must be matched exactly,
	 * unlike the capitalized names in InjectionMode and InjectionPoint.
	 */
	enum InjectionStrategy {
		external,
		inline,
		dual
	}

	enum InjectionMode {
		Manual,
		Automatic
	}

	enum InjectionPoint {
		Automatic,
		BeforeOutmost,
		BeforeInnermost,
		Custom
	}

	// InjectionRule
	String APPLICATION_INJECTION_RULE_MATCHER = "matcher";
	String APPLICATION_INJECTION_RULE_URIPATTERN = "uriPattern";
	String APPLICATION_INJECTION_RULE_BEHAVIOR = "behavior";
	String APPLICATION_INJECTION_RULE_HTMLPATTERN = "htmlPattern";

	// IpRestrictions
	String APPLICATION_IPRESTRICTIONS = "ipRestrictions";
	String APPLICATION_IPRESTRICTIONS_WHITELIST = "ipWhitelist";
	String APPLICATION_IPRESTRICTIONS_ADDRESS = "address";
	String APPLICATION_IPRESTRICTIONS_ADDRESS_TO = "addressTo";
	String APPLICATION_IPRESTRICTIONS_SUBNETMASK = "subnetmask";

	// BrowserRestrictions
	String APPLICATION_BROWSER_RESTRICTION_WHITELIST = "browserWhitelist";
	String APPLICATION_BROWSER_RESTRICTION_RULE = "browserMatcher";
	String APPLICATION_BROWSER_RESTRICTION_TYPE = "browserType";
	String APPLICATION_BROWSER_RESTRICTION_VERSION_MAJOR = "majorVersion";
	String APPLICATION_BROWSER_RESTRICTION_PLATFORM = "platform";
	String APPLICATION_BROWSER_RESTRICTION_COMPARATOR = "comparator";

	// Browser Restriction RulesV2
	String APPLICATION_BROWSER_RESTRICTION_V2_RULES = "browserMatcherV2";
	String APPLICATION_BROWSER_RESTRICTION_V2_PATTERNS = "patterns";
	String APPLICATION_BROWSER_RESTRICTION_V2_PATTERN = "pattern";
	String APPLICATION_BROWSER_RESTRICTION_V2_PATTERN_MATCHER = "matcher";
	String APPLICATION_BROWSER_RESTRICTION_V2_PATTERN_MATCHER_CASE_SENSITIVE = "caseSensitive";
	String APPLICATION_BROWSER_RESTRICTION_V2_VERSION = "version";
	String APPLICATION_BROWSER_RESTRICTION_V2_VERSION_COMPARATOR = "versionComparator";
	String APPLICATION_BROWSER_RESTRICTION_V2_VERSION_PREFIX = "versionPrefix";

	// IgnoreDoNotTrack
	String APPLICATION_IGNORE_DO_NOT_TRACK = "ignoreDoNotTrack";

	String APPLICATION_UEM_SETTINGS_DOMAIN = "domain";
	String APPLICATION_UEM_SETTINGS_HEALTHCHECKENABLED = "healthCheckEnabled";
	String APPLICATION_UEM_SETTINGS_INJECTION_PERCENTAGE = "injectionPercentage";
	String APPLICATION_UEM_SETTINGS_APPNAME_COOKIE = "cookieAppId";
	String APPLICATION_UEM_SETTINGS_TAG_ATTRIBUTES = "tagAttributes";
	String APPLICATION_UEM_SETTINGS_ETAG_SUFFIX = "etagSuffix";
	String APPLICATION_UEM_SETTINGS_JS_AGENT_FILENAME = "jsAgentFilename";
	String APPLICATION_UEM_SETTINGS_JS_AGENT_FILENAME_DBG = "jsAgentFilenameDebug";
	String APPLICATION_UEM_SETTINGS_PREPEND_JS_AGENT_CORE = "prependJsAgentCore";
	String APPLICATION_UEM_SETTINGS_BEACON_MAX_SIZE = "uemBeaconMaxSize";
	String APPLICATION_UEM_SETTINGS_ADAPTIVE_VISIT_PERCENTAGE = "adaptiveVisitPercentage";
	String APPLICATION_UEM_SETTINGS_AUTO_HTML_INJECTION_ANALYSIS_THRESHOLD = "autoHtmlInjectionAnalysisThreshold";
	String APPLICATION_UEM_SETTINGS_SERVER_TIMING_FOR_CORRELATION_ENABLED = "serverTimingForCorrelationEnabled";
	String APPLICATION_UEM_SETTINGS_SAME_SITE_COOKIE_ATTRIBUTE = "sameSiteCookieAttribute";
	String APPLICATION_UEM_SETTINGS_IP_MASKING = "ipMasking";
	String APPLICATION_UEM_SETTINGS_BP4_CHECKSUM_VALIDATION = "bp4ChecksumValidation";
	String APPLICATION_UEM_SETTINGS_BP4_MAX_BEACON_SIZE_KIB = "bp4MaxBeaconSizeKib";
	/**
	 * Holds the same string as APPLICATION_UEM_SETTINGS_BP4_CHECKSUM_VALIDATION, so both constants
	 * address the one key.
	 */
	String APPLICATION_UEM_SETTINGS_BP4_MAX_CHECKSUM_VALIDATION = "bp4ChecksumValidation";
	String APPLICATION_UEM_SETTINGS_BP4_CORS_BEACON_REQUESTS = "bp4CorsBeaconRequests";
	/**
	 * The V3 browser restriction keys describe nested objects: a list of rulesets, each with rules
	 * matching a request header name, and a value matcher with pattern, version, version prefix
	 * and case sensitivity.
	 */
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_RULESETS = "browserMatcherV3";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_RULES = "rules";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_NAME_PATTERN = "requestHeaderNamePattern";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_NAME_MATCHER = "requestHeaderNameMatcher";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE = "requestHeaderValueMatcher";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_MATCHER = "valueMatcher";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_MATCHER_APPLIES = "matcherApplies";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_PATTERN = "pattern";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_VERSION = "version";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_VERSION_MATCHER = "versionMatcher";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_VERSION_PREFIX = "versionPrefix";
	String APPLICATION_UEM_SETTINGS_BROWSER_RESTRICTION_V3_REQUEST_HEADER_VALUE_CASE_SENSITIVE = "caseSensitive";

	String DEFAULT_UEM_SETTINGS = "defaultUemSettings";

	String GLOBALUEMCONFIGURATION = "globalUemConfiguration";

	String GLOBALUEMCONFIGURATION_CLIENTIPDETECTIONHEADERS = "clientIPDetectionHeaders";
	String GLOBALUEMCONFIGURATION_HOSTDETECTIONHEADERS = "hostDetectionHeaders";
	String GLOBALUEMCONFIGURATION_SCHEMEDETECTIONHEADERS = "schemeDetectionHeaders";
	String GLOBALUEMCONFIGURATION_JSAGENTCACHING = "jsAgentCaching";
	@Deprecated
	String GLOBALUEMCONFIGURATION_DEBUG_JSAGENT_USED = "debugJSAgentUsed";
	String GLOBALUEMCONFIGURATION_REQUEST_HEADERS_TO_CAPTURE = "captureRequestHeaders";
	String GLOBALUEMCONFIGURATION_RESPONSE_HEADERS_TO_CAPTURE = "captureResponseHeaders";
	@Deprecated
	String GLOBALUEMCONFIGURATION_CAPTURE_ALL_HEADERS = "captureAllHeaders";
	String GLOBALUEMCONFIGURATION_CAPTURE_ALL_REQUEST_HEADERS = "captureAllRequestHeaders";
	String GLOBALUEMCONFIGURATION_CAPTURE_ALL_RESPONSE_HEADERS = "captureAllResponseHeaders";
	String GLOBALUEMCONFIGURATION_USE_NEW_RUXIT_COOKIES = "useNewRuxitCookies";
	String GLOBALUEMCONFIGURATION_JSAGENT_URL = "jsAgentUrl";
	String GLOBALUEMCONFIGURATION_JSAGENT_DEBUG_URL = "jsAgentDebugUrl";
	String GLOBALUEMCONFIGURATION_JSAGENT_BOOTSTRAP_URI = "jsAgentBootstrapUri";
	String GLOBALUEMCONFIGURATION_JSAGENT_BOOTSTRAP_URI_DBG = "jsAgentDebugBootstrapUri";
	@Deprecated
	String GLOBALUEMCONFIGURATION_BEACON_URL = "beaconUrl";
	String GLOBALUEMCONFIGURATION_BEACON_URLS = "beaconUrls";
	String GLOBALUEMCONFIGURATION_INJECTION_PREVENTING_HEADERS = "injectionPreventingHeaders";
	String GLOBALUEMCONFIGURATION_SEND_JS_AGENT_COMPRESSED = "sendJavaScriptAgentCompressed";
	String GLOBALUEMCONFIGURATION_INJECTION_PREVENTING_REQUEST_URI_SUFFIXES = "injectionPreventingRequestURISuffixes";
	/**
	 * Holds the same string as GLOBALUEMCONFIGURATION_MIN_JSAGENT_VERSION further down, so both
	 * constants name one key.
	 */
	String GLOBALUEMCONFIGURATION_MIN_JS_AGENT_VERSION = "minJsAgentVersion";

	String DETECTIONCONFIG = "appServerConfigDetection";
	String DETECTIONCONFIG_SEARCHPATHS = "searchpaths";

	// uemDebuggingState
	String UEMDEBUGGINGSTATE = "uemDebuggingState";
	String UEMDEBUGGINGSTATE_CLIENT_IP_FILTER = "clientIpFilter";
	String UEMDEBUGGINGSTATE_SESSION_ID_FILTER = "sessionIdFilter"; // string - the session id to debug
	String UEMDEBUGGINGSTATE_DEBUG_JAVASCRIPT_AGENT = "debugJavaScriptAgent"; // boolean - debug javascript agent
	String UEMDEBUGGINGSTATE_DEBUG_JAVASCRIPT_AGENT_DEBUG_PAGE_ENABLED = "debugPageEnabledOnBeaconURI"; // boolean - enable debug page on beacon uri
	String UEMDEBUGGINGSTATE_DEBUG_JAVASCRIPT_AGENT_EMPTY = "debugSendEmptyJavaScriptAgent"; // boolean - debugging: send an empty javascript agent
	String UEMDEBUGGINGSTATE_DEBUG_JAVASCRIPT_AGENT_CONFIG_BP4 = "debugJavaScriptAgentConfigBP4";
	String UEMDEBUGGINGSTATE_DEBUG_BEACON_RESPONSE_BP4 = "debugBeaconResponseBP4";

	// Global User Agent rules
	// Array of Objects
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES = "userAgentRules";
	/**
	 * The keys below are read from each object inside the userAgentRules array; the three
	 * behaviour keys are separate booleans rather than one combined value.
	 */
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES_PATTERN = "pattern";
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES_MATCH = "match";
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES_MATCH_CASE_SENSITIVE = "matchCaseSensitive"; // boolean
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES_BEHAVIOUR_IGNORE_RESTRICTIONS = "ignoreRestrictions"; // boolean
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES_BEHAVIOUR_DISABLE_ALL_RUM = "disableAllRUM"; //boolean
	String GLOBALUEMCONFIGURATION_USERAGENT_RULES_BEHAVIOUR_ENABLE_HEALTHCHECK = "healthcheck"; //boolean

	String GLOBALUEMCONFIGURATION_BEACON_COOKIES_TO_CAPTURE = "captureBeaconCookies";
	String GLOBALUEMCONFIGURATION_BEACON_REQUEST_HEADERS_TO_CAPTURE = "captureBeaconRequestHeaders";

	String GLOBALUEMCONFIGURATION_SERVLET_RESPONSE_FQNS_REQUIRING_CONTENT_LENGTH = "servletResponseFQNsRequiringContentLengthHeader";
	String GLOBALUEMCONFIGURATION_FORCE_SET_CONTENT_LENGTH_HEADER = "contentLengthHeaderForced";

	String GLOBALUEMCONFIGURATION_REQUEST_FQNS_NOT_TO_WRAP = "requestFQNsNotToWrap";
	String GLOBALUEMCONFIGURATION_RESPONSE_FQNS_NOT_TO_WRAP = "responseFQNsNotToWrap";

	String GLOBALUEMCONFIGURATION_BEACON_PROTOCOL_FOUR_PROCESSING_ENABLED = "beaconProtocolFourProcessingEnabled";
	String GLOBALUEMCONFIGURATION_BEACON_PROTOCOL_3_ENABLED = "beaconProtocol3Enabled";
	String GLOBALUEMCONFIGURATION_BEACON_PROTOCOL_4_ENABLED = "beaconProtocol4Enabled";
	String GLOBALUEMCONFIGURATION_REJECT_BEACONS_WITHOUT_ORIGIN_HEADER = "rejectBeaconsWithoutOriginHeader";
	String GLOBALUEMCONFIGURATION_ENVIRONMENT_AGENT_OPTIONS = "environmentAgentOptions";
	/**
	 * Shares its string with ENVIRONMENTAGENTOPTIONS_ENVIRONMENT_ID, so both constants address the
	 * same key.
	 */
	String GLOBALUEMCONFIGURATION_ENVIRONMENT_AGENT_OPTIONS_ENVIRONMENT_ID = "environmentId";
	String GLOBALUEMCONFIGURATION_BEACON_PROTOCOL_4_ACTIVE_GATE_ENABLED = "beaconProtocol4ActiveGateEnabled";
	String GLOBALUEMCONFIGURATION_MIN_JSAGENT_VERSION = "minJsAgentVersion";

	String ENVIRONMENTAGENTOPTIONS_ENVIRONMENT_ID = "environmentId";
	String ENVIRONMENTAGENTOPTIONS_TENANT_ID = "tenantId";

	@Deprecated
	String GLOBALUEMCONFIGURATION_SESSIONSTATE_BASE64_OBFUSCATION = "sessionStateBase64Obfuscation";

	String GLOBALUEMCONFIGURATION_SESSIONSTATE_VERSION = "sessionStateVersion";

	String GLOBALUEMCONFIGURATION_REQUEST_RESPONSE_WRAPPER_ALLOWED_BY_COMMAND_LINE_PATTERNS = "processCommandLinePatternsDisablingRUM";

	String GLOBALUEMCONFIGURATION_REQUEST_HEADER_RULES = "requestHeaderRules";
	String GLOBALUEMCONFIGURATION_REQUEST_HEADER_RULES_HEADERNAME = "requestHeaderName";
	String GLOBALUEMCONFIGURATION_REQUEST_HEADER_RULES_PATTERN = "pattern";
	String GLOBALUEMCONFIGURATION_REQUEST_HEADER_RULES_MATCH = "match";
	String GLOBALUEMCONFIGURATION_REQUEST_HEADER_RULES_MATCH_CASE_SENSITIVE = "matchCaseSensitive";
	String GLOBALUEMCONFIGURATION_REQUEST_HEADER_RULES_BEHAVIOR = "behavior";

	String GLOBALUEMCONFIGURATION_APPLICATION_HEADER_FORMAT_VERSION = "applicationHeaderFormatVersion";

	// behavior flags
	enum Behavior {
		enableHealthCheck(0),
		ignoreRestrictions(1),
		disableAllRUM(2),
		enableDebugLog(3);

		private final int flag;

		Behavior(int flag) {
			// The constructor argument is a bit position, not the flag: 0 becomes 1, 1 becomes 2,
			// 2 becomes 4, 3 becomes 8. Positions must stay between 0 and 30 so the flag stays a
			// positive int; 31 would give a negative value, and Java masks int shift distances to
			// five bits, so 32 would wrap to 1 and collide with enableHealthCheck.
			this.flag = 1 << flag;
		}

		public int getFlag() {
			return flag;
		}
	}

	String GLOBALUEMCONFIGURATION_BEACONORIGINCONFIG = "beaconOriginConfig";

	String GLOBALUEMCONFIGURATION_SERVERTIMING_ORIGINCONFIG = "serverTimingOriginConfig";

	String GLOBALUEMCONFIGURATION_SESSION_REPLAY_BEACON_CONTENT_TYPES = "sessionReplayBeaconContentTypes";

	String GLOBALUEMCONFIGURATION_JS_AGENT_ACAO_RESPONSE_HEADER = "jsAgentCorsDownload";

	// string matcher
	enum StringMatch {
		Equals,
		Starts,
		Ends,
		Contains
	}

	/**
	 * Keys of a whitelist ruleset: a boolean switch plus a list of rules, each with a pattern, a
	 * StringMatch name and a case-sensitivity flag.
	 */
	String STRING_MATCHER_RULESET_WHITELISTENABLED = "whitelistEnabled"; // boolean whether to enable the whitelist
	String STRING_MATCHER_RULESET_WHITELISTRULES = "whitelistRules";
	String STRING_MATCHER_RULE_PATTERN = "pattern";
	String STRING_MATCHER_RULE_MATCH = "match";            // see StringMatch
	String STRING_MATCHER_RULE_MATCHCASE = "matchCaseSensitive";

	String GLOBALUEMCONFIGURATION_ENVIRONMENT = "environment";
	String GLOBALUEMCONFIGURATION_APPLY_STRICT_APPLICATION_CHECK_FOR_BEACONS = "applyStrictApplicationCheckForBeacons";

	// UriRules
	enum InjectionUriSpecificRule {
		Automatic(true),
		DoNotInject(false),
		BeforeSpecificHtml(true),
		AfterSpecificHtml(true),
		DoNotInjectionOnThisAndSubsequent(false);

		private final boolean isInjectionActive;

		InjectionUriSpecificRule(boolean injectionActive) {
			this.isInjectionActive = injectionActive;
		}

		public boolean isInjectionActive() {
			return isInjectionActive;
		}
	}

	// request header processing
	enum RequestHeaderValueMatcher {
		Equals,
		Starts,
		Ends,
		Contains,
		IsPresent,
		IsMissing
	}

	// browser
	enum BrowserFamily {
		Android_Webkit,
		Chrome,
		Firefox,
		Internet_Explorer,
		Opera,
		Safari,
		BotsCrawlersAndSpiders,
		Edge
	}

	enum BrowserRestrictionPlatform {
		Desktop,
		Mobile,
		All
	}

	/**
	 * Compares a browser version against a configured major version; the three constants name
	 * greater-or-equal, equal and less-or-equal.
	 */
	enum BrowserRestrictionComparator {
		GreaterEquals,
		Equals,
		LessEquals;
	}

	/**
	 * The constant name is lowercase while getCookieAttributeValue returns the capitalized text,
	 * so lax yields "Lax" and none yields "None"; use the getter, not name(), when writing the
	 * attribute.
	 */
	enum SameSiteCookieAttribute {
		lax("Lax"),
		strict("Strict"),
		none("None");

		private final String cookieAttributeValue;

		SameSiteCookieAttribute(String cookieAttributeValue) {
			this.cookieAttributeValue = cookieAttributeValue;
		}

		public String getCookieAttributeValue() {
			return cookieAttributeValue;
		}
	}

	/**
	 * Each mode carries a display string equal to its constant name and a native id (None 0, All
	 * 1, Public 2) for converting to and from the native side.
	 */
	enum IpMasking {
		None("None", 0),
		All("All", 1),
		Public("Public", 2);

		private final String ipAddressMaskingMode;
		private final int nativeEnumId;

		IpMasking(String ipAddressMaskingMode, int nativeEnumId) {
			this.ipAddressMaskingMode = ipAddressMaskingMode;
			this.nativeEnumId = nativeEnumId;
		}

		public String getIpAddressMaskingMode() {
			return ipAddressMaskingMode;
		}

		public int getNativeEnumId() {
			return nativeEnumId;
		}

		/**
		 * Scans values() linearly and returns the first constant whose native id equals id. For 1
		 * it returns All; for an unknown id such as 7 it returns null rather than throwing, so
		 * callers must check for null. values() builds a new array on each call.
		 */
		public static IpMasking fromNativeEnumId(int id) {
			for (IpMasking val : IpMasking.values()) {
				if (val.nativeEnumId == id) {
					return val;
				}
			}

			return null;
		}
	}

	/**
	 * Each content type carries the native id it is exchanged under. The ids are not contiguous,
	 * so they cannot be derived from ordinal().
	 */
	enum ContentType {
		UEM(60),
		DTANG_MOBILE(122),
		RUM_BPV4_WEB(490),
		RUM_BPV4_MOBILE(491);

		private final int nativeEnumId;

		ContentType(int nativeEnumId) {
			this.nativeEnumId = nativeEnumId;
		}

		public int getNativeEnumId() {
			return this.nativeEnumId;
		}

		/**
		 * Works like IpMasking.fromNativeEnumId: a linear scan over values() that returns the
		 * constant with a matching id, e.g. 490 gives RUM_BPV4_WEB, and null for any id not
		 * listed, such as 0.
		 */
		public static ContentType fromNativeEnumId(int id) {
			for (ContentType contentType : ContentType.values()) {
				if (contentType.nativeEnumId == id) {
					return contentType;
				}
			}

			return null;
		}
	}
}
