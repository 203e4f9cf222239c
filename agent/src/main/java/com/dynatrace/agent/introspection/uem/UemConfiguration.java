/*
 * Turns one JSON configuration message into an immutable UemConfiguration snapshot and answers
 * per-request questions from it. fromJSON parses the message through static helpers; most fields
 * are optional and fall back to defaults, but detection rules and application configurations must
 * be present. The constructor normalises several string arrays so later loops need no null checks.
 * Callers then query the snapshot: application lookup by ID or bootstrap ID, collector and agent
 * URL recognition, cookie and header names, and whether request and response objects may be
 * wrapped. A few parts stay mutable after construction and are shared between callers: the
 * secure-path map (guarded by the object's lock), the lazily validated minimum JS agent version
 * and the volatile settings reference.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.statecookie.SessionStateFormat;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONObject.JSONArray;
import com.dynatrace.agent.util.json.JSONParser.ParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most fields are final and set only by the constructor; the only non-final ones are
 * minJsAgentVersion, its validation flag and uemVolatileSettings, while securePaths is a final
 * reference whose contents change.
 */
@GraalNativeInitializeAtBuildTime
public class UemConfiguration implements SerializationConstants, UemConfigurationConstants {
   /**
    * Keyed by sanitized context path; writes go through the synchronized setters, and
    * getSecurePath and hasSecurePath read under the same lock.
    */
   private final Map<String, Set<String>> securePaths;
   /**
    * Taken from the message's "revision" number; createDefaultUemConfiguration uses -1.
    */
   private final long revision;
   private final ApplicationDetectionRule[] detectionRules;
   private final ApplicationConfiguration[] applicationConfigurations;
   private final boolean appDetectionCreatePerHostname;
   private final String[] clientIpHeaderNames;
   private final String[] hostDomainHeaderNames;
   private final String[] schemeHeaderNames;
   private final boolean javaScriptAgentCacheEnabled;
   private final String jsAgentUrl;
   private final String jsAgentDebugUrl;
   /**
    * Never empty after construction, because checkForNull substitutes BEACON_PAGES_FALLBACK;
    * getBeaconPage therefore reads index 0 without a length check.
    */
   public final String[] beaconPages;
   /**
    * Never null: the constructor builds a default configuration when none is passed.
    */
   private final ApplicationConfiguration defaultApplicationConfiguration;
   private final String[] appServerConfigSearchPaths;
   private final boolean useNewRuxitCookies;
   public final RequestHeaderRule[] requestHeaderRules;
   private final UemDebuggingStateConfig uemDebuggingState;
   private final boolean sendJavaScriptAgentCompressed;
   private final String jsAgentBootstrapUri;
   private final String jsAgentDebugBootstrapUri;
   /**
    * Holds EMPTY_STRING_ARRAY when nothing was configured, and the getter tests for that exact
    * instance to return the built-in suffix list instead.
    */
   private final String[] injectionPreventingRequestUriSuffixes;
   private final boolean beaconProtocolFourProcessingEnabled;
   private final boolean beaconProtocol3Enabled;
   private final boolean beaconProtocol4Enabled;
   /**
    * Not final, because getMinJsAgentVersion replaces an invalid value with null on first read.
    */
   private String minJsAgentVersion;
   /**
    * Makes the validity check run only once; after that the stored value is returned as is.
    */
   private boolean minJsAgentVersionValidated;
   private final boolean rejectBeaconsWithoutOriginHeader;
   private final JSONObject environmentAgentOptions;
   /**
    * This array and the next two are passed through checkForNull, so they are never null and loops
    * over them need no guard.
    */
   public final String[] beaconRequestHeadersToCapture;
   public final String[] beaconCookiesToCapture;
   public final String[] servletResponseFQNsRequiringContentLengthHeader;
   private final boolean contentLengthHeaderForced;
   /**
    * Unlike the capture lists, these two arrays are stored as given and may be null, which the
    * shouldInstrument methods treat as "no exclusions".
    */
   private final String[] requestFQNsNotToWrap;
   private final String[] responseFQNsNotToWrap;
   private final SessionStateFormat sessionStateFormat;
   /**
    * Computed once at parse time from the process command line; when false, no request or response
    * object is wrapped, whatever the exclusion lists say.
    */
   public final boolean requestResponseWrappersAllowedByCommandLinePatterns;
   public final String[] sessionReplayBeaconContentTypes;
   /**
    * Shared empty array returned by checkForNull and parseSecondLevelStringArray; its identity is
    * compared in getInjectionPreventingRequestUriSuffixes, so it must not be replaced by a fresh
    * empty array.
    */
   public static final String[] EMPTY_STRING_ARRAY = new String[0];
   public static final String JS_AGENT_PREFIX_FALLBACK = "ruxitagentjs";
   public static final String JS_DEBUG_AGENT_PREFIX_FALLBACK = "ruxitagentjsdbg";
   public static final String[] BEACON_PAGES_FALLBACK = new String[]{"dynaTraceMonitor"};
   /**
    * Reuses the first fallback beacon page as the report URL, so the two defaults stay consistent.
    */
   public static final String AGENTOPTIONS_FALLBACK = "reportUrl=/" + BEACON_PAGES_FALLBACK[0] + "|bandwidth=300";
   private static final boolean USE_NEW_RUXIT_COOKIES_FALLBACK = false;
   public static final String JS_AGENT_BOOTSTRAP_URI_FALLBACK = "ruxitagentjs_bootstrap.js";
   public static final String JS_AGENT_DEBUG_BOOTSTRAP_URI_FALLBACK = "ruxitagentjsdbg_bootstrap.js";
   /**
    * Returned by getInjectionPreventingRequestUriSuffixes when no suffixes were configured, so
    * static resources with these extensions get no injection by default.
    */
   private static final String[] INJECTION_PREVENTING_REQUEST_URI_SUFFIXES_FALLBACK = new String[]{"gif", "jpg", "jpeg", "png", "css", "js"};
   private static final boolean CONTENT_LENGTH_HEADER_FORCED_FALLBACK = false;
   private static final boolean REQUEST_RESPONSE_WRAPPER_ALLOWED_BY_COMMAND_LINE_PATTERNS_FALLBACK = true;
   /**
    * Assigned in the static initializer at the end of the class.
    */
   public static final SessionStateFormat SESSION_STATE_FORMAT_FALLBACK;
   /**
    * Replaced through updateVolatileUemConfiguration or setUemVolatileSettings; while null, the
    * getter returns UemVolatileSettings.getDefault().
    */
   private UemVolatileSettings uemVolatileSettings;
   private final StringMatcherRuleConfig beaconOriginConfig;
   public final StringMatcherRuleConfig serverTimingOriginConfig;
   public final boolean jsAgentCorsDownloadEnabled;
   public final String environment;
   public final boolean applyStrictApplicationParameterCheckForBeacons;

   /**
    * Same as the two-argument form with an empty fallback; e.g. null or {} becomes
    * EMPTY_STRING_ARRAY.
    */
   private static String[] checkForNull(String[] param) {
      return checkForNull(param, EMPTY_STRING_ARRAY);
   }

   // Falls back when the array is null, empty or starts with a null element.
   private static String[] checkForNull(String[] param, String[] fallback) {
      return param != null && param.length != 0 && param[0] != null ? param : fallback;
   }

   /**
    * Stores the arguments mostly as given. The client IP, host and scheme header names, beacon
    * pages, injection suffixes, capture lists and session replay content types pass through
    * checkForNull, and a null default application configuration is replaced by a freshly built
    * one. Arrays such as detectionRules, requestHeaderRules, appServerConfigSearchPaths and the
    * not-to-wrap lists are kept as passed and may be null.
    */
   public UemConfiguration(long revision, ApplicationDetectionRule[] detectionRules, ApplicationConfiguration[] applicationConfigurations, boolean appDetectionCreatePerHostname, String[] clientIpHeaderNames, String[] hostDomainHeaderNames, String[] schemeHeaderNames, boolean javaScriptAgentCacheEnabled, String jsAgentUrl, String jsAgentDebugUrl, String jsAgentBootstrapUri, String jsAgentDebugBootstrapUri, String[] beaconPages, ApplicationConfiguration defaultApplicationConfiguration, String[] appServerConfigSearchPaths, boolean useNewRuxitCookies, UemDebuggingStateConfig uemDebuggingState, boolean sendJavaScriptAgentCompressed, RequestHeaderRule[] requestHeaderRules, String[] injectionPreventingRequestUriSuffixes, boolean beaconProtocolFourProcessingEnabled, boolean beaconProtocol3Enabled, boolean beaconProtocol4Enabled, String minJsAgentVersion, boolean rejectBeaconsWithoutOriginHeader, JSONObject environmentAgentOptions, String[] beaconRequestHeadersToCapture, String[] beaconCookiesToCapture, String[] servletResponseFQNsRequiringContentLengthHeader, boolean contentLengthHeaderForced, String[] requestFQNsNotToWrap, String[] responseFQNsNotToWrap, SessionStateFormat sessionStateFormat, boolean requestResponseWrappersAllowedByCommandLinePatterns, StringMatcherRuleConfig beaconOriginConfig, StringMatcherRuleConfig serverTimingOriginConfig, String[] sessionReplayBeaconContentTypes, boolean jsAgentCorsDownloadEnabled, String environment, boolean applyStrictApplicationParameterCheckForBeacons) {
      // Starts empty; entries arrive later through setSecurePaths, after the configuration is
      // built.
      this.securePaths = new HashMap<>();
      this.minJsAgentVersionValidated = false;
      this.revision = revision;
      this.detectionRules = detectionRules;
      this.appDetectionCreatePerHostname = appDetectionCreatePerHostname;
      this.applicationConfigurations = applicationConfigurations;
      this.clientIpHeaderNames = checkForNull(clientIpHeaderNames);
      this.hostDomainHeaderNames = checkForNull(hostDomainHeaderNames);
      this.schemeHeaderNames = checkForNull(schemeHeaderNames);
      this.javaScriptAgentCacheEnabled = javaScriptAgentCacheEnabled;
      this.jsAgentUrl = jsAgentUrl;
      this.jsAgentDebugUrl = jsAgentDebugUrl;
      // A missing or empty list, or one whose first element is null, becomes
      // BEACON_PAGES_FALLBACK, so at least one beacon page always exists.
      this.beaconPages = checkForNull(beaconPages, BEACON_PAGES_FALLBACK);
      this.defaultApplicationConfiguration = defaultApplicationConfiguration != null ? defaultApplicationConfiguration : createDefaultApplicationConfiguration();
      this.appServerConfigSearchPaths = appServerConfigSearchPaths;
      this.useNewRuxitCookies = useNewRuxitCookies;
      this.uemDebuggingState = uemDebuggingState;
      this.sendJavaScriptAgentCompressed = sendJavaScriptAgentCompressed;
      this.jsAgentBootstrapUri = jsAgentBootstrapUri;
      this.jsAgentDebugBootstrapUri = jsAgentDebugBootstrapUri;
      this.requestHeaderRules = requestHeaderRules;
      // Null or empty becomes EMPTY_STRING_ARRAY, which the getter later maps to the built-in
      // suffix list.
      this.injectionPreventingRequestUriSuffixes = checkForNull(injectionPreventingRequestUriSuffixes);
      this.beaconProtocolFourProcessingEnabled = beaconProtocolFourProcessingEnabled;
      this.beaconProtocol3Enabled = beaconProtocol3Enabled;
      this.beaconProtocol4Enabled = beaconProtocol4Enabled;
      this.minJsAgentVersion = minJsAgentVersion;
      this.rejectBeaconsWithoutOriginHeader = rejectBeaconsWithoutOriginHeader;
      this.environmentAgentOptions = environmentAgentOptions;
      this.beaconRequestHeadersToCapture = checkForNull(beaconRequestHeadersToCapture);
      this.beaconCookiesToCapture = checkForNull(beaconCookiesToCapture);
      this.servletResponseFQNsRequiringContentLengthHeader = checkForNull(servletResponseFQNsRequiringContentLengthHeader);
      this.contentLengthHeaderForced = contentLengthHeaderForced;
      this.requestFQNsNotToWrap = requestFQNsNotToWrap;
      this.responseFQNsNotToWrap = responseFQNsNotToWrap;
      this.sessionStateFormat = sessionStateFormat;
      this.requestResponseWrappersAllowedByCommandLinePatterns = requestResponseWrappersAllowedByCommandLinePatterns;
      this.beaconOriginConfig = beaconOriginConfig;
      this.serverTimingOriginConfig = serverTimingOriginConfig;
      this.sessionReplayBeaconContentTypes = checkForNull(sessionReplayBeaconContentTypes);
      this.jsAgentCorsDownloadEnabled = jsAgentCorsDownloadEnabled;
      this.environment = environment;
      this.applyStrictApplicationParameterCheckForBeacons = applyStrictApplicationParameterCheckForBeacons;
   }

   public ApplicationDetectionRule[] getDetectionRules() {
      return this.detectionRules;
   }

   public ApplicationConfiguration[] getApplicationConfigurations() {
      return this.applicationConfigurations;
   }

   public boolean isAppDetectionCreatePerHostname() {
      return this.appDetectionCreatePerHostname;
   }

   /**
    * A null rule yields null; otherwise the rule's target service pattern is matched against
    * application IDs, ignoring case.
    */
   public ApplicationConfiguration getMatchingApplicationConfiguration(ApplicationDetectionRule applicationDetectionConfiguration) {
      if (applicationDetectionConfiguration == null) {
         return null;
      } else {
         return this.getMatchingApplicationConfiguration(applicationDetectionConfiguration.getTargetServicePattern());
      }
   }

   public ApplicationConfiguration getMatchingApplicationConfiguration(String detectionPattern) {
      return this.getMatchingApplicationConfiguration(detectionPattern, true);
   }

   /**
    * Scans the configurations in array order and returns the first whose application ID matches;
    * null entries are skipped. With ignoreCase true, "MyApp" matches an ID of "myapp"; with false
    * only an exact match counts. A null or empty pattern, or a missing configuration array, gives
    * null.
    */
   public ApplicationConfiguration getMatchingApplicationConfiguration(String detectionPattern, boolean ignoreCase) {
      if (detectionPattern != null && detectionPattern.length() != 0) {
         if (this.applicationConfigurations == null) {
            return null;
         } else {
            for(int i = 0; i < this.applicationConfigurations.length; ++i) {
               if (this.applicationConfigurations[i] != null) {
                  String applicationId = this.applicationConfigurations[i].getApplicationId();
                  // The case-insensitive test runs first only when ignoreCase is set; otherwise
                  // the exact test below decides.
                  if (ignoreCase && detectionPattern.equalsIgnoreCase(applicationId)) {
                     return this.applicationConfigurations[i];
                  }

                  if (detectionPattern.equals(applicationId)) {
                     return this.applicationConfigurations[i];
                  }
               }
            }

            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * A blank string returns null without parsing, so callers keep their current configuration; a
    * required section that is missing makes the array or queryKey helper throw ParseException.
    */
   public static UemConfiguration fromJSON(String jsonString) throws ParseException {
      if (StringUtils.isBlank(jsonString)) {
         return null;
      } else {
         JSONObject root = null;
         root = JSONObject.parse(jsonString);
         // Null means there is nothing to build from; the warning says the existing configuration
         // stays in place.
         if (root == null) {
            Logger.log(Logger.LogLevel.WARNING, "uem       ", "given json message '" + jsonString + "' is empty or invalid. existing UEM config will not be updated");
            return null;
         }

         // The full message is logged only in debug mode, since it can be large.
         if (UemIntrospectionHelper.isDebug()) {
            Logger.logDebug("uem       ", "new UEM configuration arrived:");
            Logger.logDebug("uem       ", root.toJSONString());
         }

         // Arguments are positional and must follow the constructor's parameter order exactly. The
         // string fallbacks passed here repeat the constant fallback names, and the global
         // booleans default as listed, e.g. jsAgentCaching and sendJavaScriptAgentCompressed to
         // true, beacon protocol flags to false.
         return new UemConfiguration(root.queryNumber("revision").longValue(), parseApplicationDetectionConfigurations(root), parseApplicationConfigurations(root), parseAppDetectionCreatePerHostName(root), parseSecondLevelStringArray(root, "globalUemConfiguration", "clientIPDetectionHeaders"), parseSecondLevelStringArray(root, "globalUemConfiguration", "hostDetectionHeaders"), parseSecondLevelStringArray(root, "globalUemConfiguration", "schemeDetectionHeaders"), parseBooleanFromGlobalUemConfiguration(root, "jsAgentCaching", true), parseStringFromGlobalUem(root, "jsAgentUrl", "ruxitagentjs"), parseStringFromGlobalUem(root, "jsAgentDebugUrl", "ruxitagentjsdbg"), parseStringFromGlobalUem(root, "jsAgentBootstrapUri", "ruxitagentjs_bootstrap.js"), parseStringFromGlobalUem(root, "jsAgentDebugBootstrapUri", "ruxitagentjsdbg_bootstrap.js"), parseSecondLevelStringArray(root, "globalUemConfiguration", "beaconUrls"), parseDefaultRUMConfiguration(root), parseSecondLevelStringArray(root, "appServerConfigDetection", "searchpaths"), parseBooleanFromGlobalUemConfiguration(root, "useNewRuxitCookies", false), parseUemDebuggingState(root), parseBooleanFromGlobalUemConfiguration(root, "sendJavaScriptAgentCompressed", true), parseRequestHeaderRules(root), parseSecondLevelStringArray(root, "globalUemConfiguration", "injectionPreventingRequestURISuffixes"), parseBooleanFromGlobalUemConfiguration(root, "beaconProtocolFourProcessingEnabled", false), parseBooleanFromGlobalUemConfiguration(root, "beaconProtocol3Enabled", false), parseBooleanFromGlobalUemConfiguration(root, "beaconProtocol4Enabled", false), parseStringFromGlobalUem(root, "minJsAgentVersion", null), parseBooleanFromGlobalUemConfiguration(root, "rejectBeaconsWithoutOriginHeader", false), parseJsonObjectFromGlobalUemConfiguration(root, "environmentAgentOptions"), parseSecondLevelStringArray(root, "globalUemConfiguration", "captureBeaconRequestHeaders"), parseSecondLevelStringArray(root, "globalUemConfiguration", "captureBeaconCookies"), parseSecondLevelStringArray(root, "globalUemConfiguration", "servletResponseFQNsRequiringContentLengthHeader"), parseBooleanFromGlobalUemConfiguration(root, "contentLengthHeaderForced", false), parseSecondLevelStringArray(root, "globalUemConfiguration", "requestFQNsNotToWrap"), parseSecondLevelStringArray(root, "globalUemConfiguration", "responseFQNsNotToWrap"), SessionStateFormat.fromJSON(root, "sessionStateVersion"), determineRequestResponseWrappersAllowedByCommandLinePatterns(root, "processCommandLinePatternsDisablingRUM", true), StringMatcherRuleConfig.fromJSON(root, "beaconOriginConfig"), StringMatcherRuleConfig.fromJSON(root, "serverTimingOriginConfig"), parseSecondLevelStringArray(root, "globalUemConfiguration", "sessionReplayBeaconContentTypes"), parseBooleanFromGlobalUemConfiguration(root, "jsAgentCorsDownload", false), parseStringFromGlobalUem(root, "environment", null), parseBooleanFromGlobalUemConfiguration(root, "applyStrictApplicationCheckForBeacons", false));
      }
   }

   public long getRevision() {
      return this.revision;
   }

   /**
    * Both a missing globalUemConfiguration section and a missing property yield the given
    * fallback.
    */
   private static boolean parseBooleanFromGlobalUemConfiguration(JSONObject root, String property, boolean fallback) {
      JSONObject globalUemConfiguration = root.queryJSONObject("globalUemConfiguration");
      if (globalUemConfiguration == null) {
         return fallback;
      } else {
         return globalUemConfiguration.queryBoolean(property, fallback);
      }
   }

   // Wrappers are disallowed as soon as every pattern of one pattern group occurs in the process command line.
   private static boolean determineRequestResponseWrappersAllowedByCommandLinePatterns(JSONObject root, String property, boolean fallback) throws ParseException {
      // The parameter is reused to hold the global section. The command line is lowercased once
      // and each pattern is lowercased too, so matching is case-insensitive substring containment.
      // Example: groups [["java","-jar"],["tomcat"]] against "/usr/bin/java -jar app.jar": both
      // patterns of the first group occur, so the result is false.
      root = root.queryJSONObject("globalUemConfiguration");
      String processCommandLine = StringUtils.nullToEmpty(Agent.getProcessCommandLine()).toLowerCase();
      if (root == null) {
         return fallback;
      } else {
         List<Object> list = root.queryList(property);
         // No pattern list means no group can veto wrappers.
         if (list == null) {
            return fallback;
         } else {
            Iterator<Object> iterator = list.iterator();

            while(iterator.hasNext()) {
               Object object = iterator.next();
               // Entries that are not arrays are ignored, and empty groups are skipped so that a
               // group with no patterns cannot match vacuously.
               if (object instanceof JSONObject.JSONArray) {
                  Object[] patterns = ((JSONObject.JSONArray)object).toArray();
                  if (patterns != null && patterns.length != 0) {
                     boolean matches = true;
                     Object[] patternArray = patterns;
                     int patternCount = patterns.length;

                     for(int i = 0; i < patternCount; ++i) {
                        Object pattern = patternArray[i];
                        // A null pattern turns into "", which every command line contains, so it
                        // never stops its group from matching.
                        matches &= processCommandLine.contains(StringUtils.nullToEmpty(pattern == null ? null : pattern.toString()).toLowerCase());
                     }

                     if (matches) {
                        if (UemIntrospectionHelper.isDebug()) {
                           Logger.logDebugF("uem       ", "given processCommandLine matches pattern '%s'. RUM request/response wrappers will be disabled.", StringUtils.join(patterns, ", "));
                           Logger.logDebugF("uem       ", "processCommandLine: '%s'", processCommandLine);
                        }

                        return false;
                     }
                  }
               }
            }

            // No group matched completely, so the fallback (true from fromJSON) applies.
            return fallback;
         }
      }
   }

   private static boolean parseAppDetectionCreatePerHostName(JSONObject root) {
      // Reads detectionConfiguration.createPerHostname directly;
      // parseApplicationDetectionConfigurations also requires detectionConfiguration.
      return root.queryJSONObject("detectionConfiguration").queryBoolean("createPerHostname");
   }

   private static ApplicationDetectionRule[] parseApplicationDetectionConfigurations(JSONObject root) throws ParseException {
      // query throws ParseException when detectionConfiguration is absent, and array throws when
      // detectionRules is absent, so a message without rules is rejected.
      JSONArray appDetectionConfigsObj = array(query(root, "detectionConfiguration"), "detectionRules");
      Object[] appDetectionConfigs = appDetectionConfigsObj.toArray();
      ApplicationDetectionRule[] ret = new ApplicationDetectionRule[appDetectionConfigs.length];

      for(int i = 0; i < appDetectionConfigs.length; ++i) {
         // Each element must be a JSON object; rules keep the order of the message.
         ret[i] = ApplicationDetectionRule.fromJson((JSONObject)appDetectionConfigs[i]);
      }

      return ret;
   }

   private static ApplicationConfiguration[] parseApplicationConfigurations(JSONObject root) throws ParseException {
      JSONArray appConfigsObj = array(root, "applicationConfigurations");
      Object[] appConfigs = appConfigsObj.toArray();
      // Optional; when present it is handed to every application builder together with that
      // application's own uemSettings.
      JSONObject defaultUemSettingsObj = root.queryJSONObject("defaultUemSettings");
      ApplicationConfiguration[] ret = new ApplicationConfiguration[appConfigs.length];

      for(int i = 0; i < appConfigs.length; ++i) {
         ret[i] = buildApplicationConfiguration((JSONObject)appConfigs[i], defaultUemSettingsObj);
      }

      return ret;
   }

   private static UemDebuggingStateConfig parseUemDebuggingState(JSONObject root) throws ParseException {
      // A missing uemDebuggingState section reaches UemDebuggingStateConfig.fromJSON as null.
      return UemDebuggingStateConfig.fromJSON(root.queryJSONObject("uemDebuggingState"));
   }

   /**
    * Null when either the global section or the key is missing.
    */
   private static JSONObject parseJsonObjectFromGlobalUemConfiguration(JSONObject root, String key) {
      JSONObject globalUemConfiguration = root.queryJSONObject("globalUemConfiguration");
      if (globalUemConfiguration == null) {
         return null;
      } else {
         return globalUemConfiguration.queryJSONObject(key);
      }
   }

   /**
    * A missing defaultRUMConfiguration section gives the same default that
    * createDefaultApplicationConfiguration builds; otherwise the section is built with null
    * application ID and ME ID.
    */
   private static ApplicationConfiguration parseDefaultRUMConfiguration(JSONObject root) throws ParseException {
      if (root == null) {
         throw new ParseException(2);
      } else {
         JSONObject defaultRUMConfiguration = root.queryJSONObject("defaultRUMConfiguration");
         if (defaultRUMConfiguration == null) {
            return createDefaultApplicationConfiguration();
         } else {
            ApplicationConfigurationBuilder configBuilder = ApplicationConfigurationBuilder.newInstance(null, null).applicationUemSettingsJSON(defaultRUMConfiguration);
            return configBuilder.build();
         }
      }
   }

   private static ApplicationConfiguration buildApplicationConfiguration(JSONObject applicationConfiguration, JSONObject defaultUemSettings) throws ParseException {
      if (applicationConfiguration == null) {
         throw new ParseException(2);
      } else {
         // Both optional sections may be null and are passed to the builder as is.
         JSONObject appAgentOptions = applicationConfiguration.queryJSONObject("appAgentOptions");
         JSONObject applicationUemSettings = applicationConfiguration.queryJSONObject("uemSettings");
         return ApplicationConfigurationBuilder.newInstance(applicationConfiguration.queryString("applicationId"), applicationConfiguration.queryString("applicationMEId")).appAgentOptions(appAgentOptions).applicationUemSettingsJSON(applicationUemSettings, defaultUemSettings).build();
      }
   }

   /**
    * Turns a missing parent or a missing array into ParseException(2), so required arrays cannot
    * silently become empty.
    */
   private static JSONArray array(JSONObject parent, String key) throws ParseException {
      if (parent == null) {
         throw new ParseException(2);
      } else {
         JSONArray ret = parent.queryJSONArray(key);
         if (ret == null) {
            throw new ParseException(2);
         } else {
            return ret;
         }
      }
   }

   /**
    * Walks nested objects one key at a time; e.g. query(root, "a", "b") returns root.a.b and
    * throws ParseException if any level is missing. With no keys the parent itself is returned.
    */
   private static JSONObject query(JSONObject parent, String... keys) throws ParseException {
      JSONObject ret = parent;
      String[] keyArray = keys;
      int keyCount = keys.length;

      for(int i = 0; i < keyCount; ++i) {
         String key = keyArray[i];
         ret = queryKey(ret, key);
      }

      return ret;
   }

   /**
    * Single step of query: a null parent or absent key both throw instead of returning null.
    */
   private static JSONObject queryKey(JSONObject parent, String key) throws ParseException {
      if (parent == null) {
         throw new ParseException(2);
      } else {
         JSONObject ret = parent.queryJSONObject(key);
         if (ret == null) {
            throw new ParseException(2);
         } else {
            return ret;
         }
      }
   }

   /**
    * Fallback used when no message has arrived: revision -1, no detection rules or applications,
    * injection on by default, fallback agent and bootstrap names, and wrappers allowed. Null
    * arrays here are normalised by the constructor where it applies checkForNull.
    */
   public static UemConfiguration createDefaultUemConfiguration() {
      return new UemConfiguration(-1L, new ApplicationDetectionRule[0], new ApplicationConfiguration[0], false, null, null, null, true, "ruxitagentjs", "ruxitagentjsdbg", "ruxitagentjs_bootstrap.js", "ruxitagentjsdbg_bootstrap.js", BEACON_PAGES_FALLBACK, createDefaultApplicationConfiguration(), EMPTY_STRING_ARRAY, false, null, true, null, null, false, false, false, null, false, null, null, null, null, false, null, null, SessionStateFormat.getFallback(), true, StringMatcherRuleConfig.DEFAULT, StringMatcherRuleConfig.DEFAULT, null, false, null, false);
   }

   /**
    * Default application: empty ID, JS agent version 0 and injection enabled.
    */
   private static ApplicationConfiguration createDefaultApplicationConfiguration() {
      return createApplicationConfiguration(true, 0L);
   }

   /**
    * The builder is started with only an application ID, unlike the two-argument form used for
    * parsed applications.
    */
   private static ApplicationConfiguration createApplicationConfiguration(boolean shouldInject, long jsAgentVersion) {
      return ApplicationConfigurationBuilder.newInstance("").jsAgentVersion(jsAgentVersion).javaScriptInjectionMode(shouldInject).build();
   }

   public String[] getClientIpHeaderNames() {
      return this.clientIpHeaderNames;
   }

   public String[] getHostDomainHeaderNames() {
      return this.hostDomainHeaderNames;
   }

   public String[] getSchemeHeaderNames() {
      return this.schemeHeaderNames;
   }

   /**
    * Returns EMPTY_STRING_ARRAY when either level is missing or the array is empty, and converts
    * each element with toString. Returning the shared instance matters for
    * getInjectionPreventingRequestUriSuffixes.
    */
   private static String[] parseSecondLevelStringArray(JSONObject root, String firstLevelProperty, String secondLevelProperty) {
      JSONObject appServerConfigDetection = root.queryJSONObject(firstLevelProperty);
      if (appServerConfigDetection != null) {
         JSONArray values = appServerConfigDetection.queryJSONArray(secondLevelProperty);
         if (values != null) {
            Object[] stringArray = values.toArray();
            if (stringArray.length > 0) {
               String[] ret = new String[stringArray.length];

               for(int i = 0; i < stringArray.length; ++i) {
                  ret[i] = stringArray[i].toString();
               }

               return ret;
            }
         }
      }

      return EMPTY_STRING_ARRAY;
   }

   /**
    * Returns null rather than an empty array when the section or list is missing; every list
    * element must be a JSON object.
    */
   private static RequestHeaderRule[] parseRequestHeaderRules(JSONObject root) throws ParseException {
      JSONObject globalUemConfig = root.queryJSONObject("globalUemConfiguration");
      if (globalUemConfig == null) {
         return null;
      } else {
         JSONArray requestHeaderRules = globalUemConfig.queryJSONArray("requestHeaderRules");
         if (requestHeaderRules == null) {
            return null;
         } else {
            RequestHeaderRule[] ret = new RequestHeaderRule[requestHeaderRules.size()];

            for(int i = 0; i < ret.length; ++i) {
               ret[i] = RequestHeaderRule.fromJson((JSONObject)requestHeaderRules.get(i));
            }

            return ret;
         }
      }
   }

   /**
    * Either a missing global section or a missing property gives defaultValue, which may be null.
    */
   private static String parseStringFromGlobalUem(JSONObject root, String property, String defaultValue) {
      JSONObject globalUemConfig = root.queryJSONObject("globalUemConfiguration");
      if (globalUemConfig == null) {
         return defaultValue;
      } else {
         return globalUemConfig.queryString(property, defaultValue);
      }
   }

   @Override
   public String toString() {
      // Lists every application configuration, then every detection rule, each followed by a
      // space.
      StringBuilder b = new StringBuilder("applicationConfigurations: ");
      ApplicationConfiguration[] appConfigs = this.applicationConfigurations;
      int count = appConfigs.length;

      int i;
      for(i = 0; i < count; ++i) {
         ApplicationConfiguration appConfig = appConfigs[i];
         b.append(appConfig.toString()).append(' ');
      }

      b.append("; detectionRules: ");
      ApplicationDetectionRule[] rules = this.detectionRules;
      count = rules.length;

      for(i = 0; i < count; ++i) {
         ApplicationDetectionRule appDetectionConfig = rules[i];
         b.append(appDetectionConfig.toString()).append(' ');
      }

      return b.toString();
   }

   public boolean isJavaScriptAgentCacheEnabled() {
      return this.javaScriptAgentCacheEnabled;
   }

   /**
    * True when any application's featureHash contains the feature; applications without a
    * featureHash are skipped.
    */
   public boolean hasApplicationWithPlugin(String feature) {
      if (this.applicationConfigurations != null && this.applicationConfigurations.length != 0) {
         ApplicationConfiguration[] appConfigs = this.applicationConfigurations;
         int count = appConfigs.length;

         for(int i = 0; i < count; ++i) {
            ApplicationConfiguration appConfig = appConfigs[i];
            if (appConfig.featureHash != null && appConfig.featureHash.contains(feature)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * A null URL falls back to the default agent name.
    */
   public String getJSAgentUrl() {
      return this.jsAgentUrl == null ? "ruxitagentjs" : this.jsAgentUrl;
   }

   public String getJSAgentDebugUrl() {
      return this.jsAgentDebugUrl == null ? "ruxitagentjsdbg" : this.jsAgentDebugUrl;
   }

   /**
    * Appends an underscore to the chosen agent name; with the default non-debug name this gives
    * "ruxitagentjs_".
    */
   public String getJavaScriptAgentPrefix(boolean debug) {
      return debug ? this.getJSAgentDebugUrl() + "_" : this.getJSAgentUrl() + "_";
   }

   public String getBeaconPage() {
      return this.getBeaconPage(true);
   }

   /**
    * Uses only the first beacon page. Example: "beacon" becomes "/beacon", "/beacon" stays
    * unchanged, and with prependSlash false both come back untouched.
    */
   public String getBeaconPage(boolean prependSlash) {
      String ret = this.beaconPages[0];
      if (!prependSlash) {
         return ret;
      } else {
         return ret.startsWith("/") ? ret : "/" + ret;
      }
   }

   public boolean isCollectorUrl(RequestURL requestURL) {
      if (requestURL == null) {
         return false;
      } else {
         return this.isCollectorUrl(requestURL.getPath());
      }
   }

   /**
    * A path counts when it ends with "/" plus any beacon page; with page "bf", "/shop/bf" matches
    * but "/shopbf" does not.
    */
   private boolean isCollectorUrl(String path) {
      if (StringUtils.isBlank(path)) {
         return false;
      } else {
         String[] pages = this.beaconPages;
         int count = pages.length;

         for(int i = 0; i < count; ++i) {
            String beaconPage = pages[i];
            if (path.endsWith("/" + beaconPage)) {
               return true;
            }
         }

         return false;
      }
   }

   public String[] getAppServerConfigSearchPaths() {
      return this.appServerConfigSearchPaths;
   }

   public synchronized void setSecurePaths(String contextPath, Set<String> securePaths, boolean isDebug) {
      // The key is sanitised here, so later lookups must use the same sanitised form.
      contextPath = UemUtils.sanitizePath(contextPath);
      if (isDebug) {
         StringBuilder b = new StringBuilder();

         String securePath;
         // Builds the debug list with a trailing ", " after each entry; only used for the log
         // line.
         for(Iterator<String> iterator = securePaths.iterator(); iterator.hasNext(); b.append(securePath).append(", ")) {
            securePath = iterator.next();
         }

         Logger.logDebugF("uem cnfdet", "setSecurePaths for contextPath %s: %s", contextPath, b.toString());
      }

      // Replaces any set stored earlier for the same context path.
      this.securePaths.put(contextPath, securePaths);
   }

   /**
    * The key is used as given, without sanitizePath, so callers must pass the form that
    * setSecurePaths stored.
    */
   public synchronized void removeSecurePaths(String contextPath, boolean isDebug) {
      if (isDebug) {
         Logger.logDebugF("uem cnfdet", "removeSecurePaths for contextPath %s", contextPath);
      }

      this.securePaths.remove(contextPath);
   }

   /**
    * Returns null when the context path is unknown. A known path with a null or empty set gives
    * "", and an empty set also records NO_SECURE_PATH_FOUND when health checks are on. Otherwise
    * the first element in the set's iteration order is returned.
    */
   public synchronized String getSecurePath(String contextPath, HealthCheckInfo healthCheckInfo) {
      if (this.securePaths.containsKey(contextPath)) {
         if (healthCheckInfo.isDebugLogEnabled()) {
            Logger.logDebugF("uem cnfdet", "getSecurePath for contextPath %s", contextPath);
         }

         Set<String> secPaths = this.securePaths.get(contextPath);
         if (secPaths != null && secPaths.size() == 0 && healthCheckInfo.isHealthCheckEnabled()) {
            healthCheckInfo.setHealthCheckResult(HealthCheckResult.NO_SECURE_PATH_FOUND);
            healthCheckInfo.setHealthCheckLog(String.format("no secure paths found for contextPath '%s'", contextPath));
         }

         String securePath = StringUtils.nullToEmpty(secPaths != null && secPaths.size() > 0 ? secPaths.iterator().next() : null);
         if (healthCheckInfo.isDebugLogEnabled()) {
            Logger.logDebugF("uem cnfdet", "getSecurePath for contextPath '%s' - found '%s'", contextPath, securePath);
         }

         return securePath;
      } else {
         return null;
      }
   }

   /**
    * Config detection counts as enabled only when at least one search path was configured.
    */
   public boolean isConfigDetectionEnabled() {
      return this.appServerConfigSearchPaths != null && this.appServerConfigSearchPaths.length > 0;
   }

   /**
    * Returns the internal map itself rather than a copy.
    */
   public Map<String, Set<String>> getSecurePaths() {
      return this.securePaths;
   }

   /**
    * This getter and the next four pick between two fixed name sets depending on
    * useNewRuxitCookies.
    */
   public String getSessionCookieName() {
      return this.useNewRuxitCookies ? "rxsession" : "dtCookie";
   }

   public String getLatencyCookieName() {
      return this.useNewRuxitCookies ? "rxlatency" : "dtLatC";
   }

   public String getPageContextCookieName() {
      return this.useNewRuxitCookies ? "rxpc" : "dtPC";
   }

   public String getPageContextHeaderName() {
      return this.useNewRuxitCookies ? "x-rxpc" : "x-dtPC";
   }

   public String getDtRefererHeaderName() {
      return this.useNewRuxitCookies ? "x-rxreferer" : "x-dtReferer";
   }

   public synchronized boolean hasSecurePath(String contextPath) {
      // Null or empty paths give false, and so does any path while config detection is disabled.
      return StringUtils.isNullOrEmpty(contextPath) ? false : this.isConfigDetectionEnabled() && this.securePaths.containsKey(contextPath);
   }

   public ApplicationConfiguration getDefaultApplicationConfiguration() {
      return this.defaultApplicationConfiguration;
   }

   public boolean getUseNewRuxitCookies() {
      return this.useNewRuxitCookies;
   }

   public UemDebuggingStateConfig getUemDebuggingState() {
      return this.uemDebuggingState;
   }

   public boolean isSendJavaScriptAgentCompressed() {
      return this.sendJavaScriptAgentCompressed;
   }

   /**
    * Null or empty falls back to the default bootstrap name.
    */
   public String getJsAgentBootstrapperUri() {
      return this.jsAgentBootstrapUri != null && this.jsAgentBootstrapUri.length() != 0 ? this.jsAgentBootstrapUri : "ruxitagentjs_bootstrap.js";
   }

   public String getJsAgentDebugBootstrapperUri() {
      return this.jsAgentDebugBootstrapUri != null && this.jsAgentDebugBootstrapUri.length() != 0 ? this.jsAgentDebugBootstrapUri : "ruxitagentjsdbg_bootstrap.js";
   }

   public String[] getInjectionPreventingRequestUriSuffixes() {
      // Compares against the shared empty instance that checkForNull stored for an unconfigured
      // list, returning the built-in suffixes in that case.
      return this.injectionPreventingRequestUriSuffixes != null && this.injectionPreventingRequestUriSuffixes != EMPTY_STRING_ARRAY ? this.injectionPreventingRequestUriSuffixes : INJECTION_PREVENTING_REQUEST_URI_SUFFIXES_FALLBACK;
   }

   public boolean isBeaconProtocolFourProcessingEnabled() {
      return this.beaconProtocolFourProcessingEnabled;
   }

   public boolean isBeaconProtocol3Enabled() {
      return this.beaconProtocol3Enabled;
   }

   public boolean isBeaconProtocol4Enabled() {
      return this.beaconProtocol4Enabled;
   }

   // Validated lazily once; an invalid version is dropped.
   public String getMinJsAgentVersion() {
      // The first call decides; an invalid version is cleared to null and never checked again.
      if (!this.minJsAgentVersionValidated) {
         if (!isValidMinJsAgentVersion(this.minJsAgentVersion)) {
            this.minJsAgentVersion = null;
         }

         this.minJsAgentVersionValidated = true;
      }

      return this.minJsAgentVersion;
   }

   public static boolean isValidMinJsAgentVersion(String minJsAgentVersion) {
      if (StringUtils.isNullOrEmpty(minJsAgentVersion)) {
         return false;
      } else {
         String[] versionComponents = StringUtils.split(minJsAgentVersion, '.');
         if (versionComponents.length >= 3 && versionComponents.length <= 4) {
            String[] components = versionComponents;
            int componentCount = versionComponents.length;

            for(int i = 0; i < componentCount; ++i) {
               String versionComponent = components[i];
               if (versionComponent != null && versionComponent.length() != 0 && versionComponent.length() <= 9) {
                  char[] chars = versionComponent.toCharArray();
                  int charCount = chars.length;

                  for(int j = 0; j < charCount; ++j) {
                     char c = chars[j];
                     if (!Character.isDigit(c)) {
                        return false;
                     }
                  }
               } else {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public boolean isRejectBeaconsWithoutOriginHeader() {
      return this.rejectBeaconsWithoutOriginHeader;
   }

   public JSONObject getEnvironmentAgentOptions() {
      return this.environmentAgentOptions;
   }

   /**
    * Case-insensitive match against the configured cookie names; null entries are skipped, and an
    * unconfigured list gives false.
    */
   public boolean shouldCaptureCookie(String cookieName) {
      String[] cookies = this.beaconCookiesToCapture;
      int count = cookies.length;

      for(int i = 0; i < count; ++i) {
         String cookieToCapture = cookies[i];
         if (cookieToCapture != null && cookieToCapture.equalsIgnoreCase(cookieName)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns false when the given class name exactly matches a listed one, logging in debug mode,
    * and true otherwise, including for an empty list.
    */
   public boolean isServletResponseFQNRequiringContentLengthHeader(String givenResponseFQN, boolean debug) {
      String[] fqns = this.servletResponseFQNsRequiringContentLengthHeader;
      int count = fqns.length;

      for(int i = 0; i < count; ++i) {
         String servletResponseFQNRequiringContentLengthHeader = fqns[i];
         if (servletResponseFQNRequiringContentLengthHeader.equals(givenResponseFQN)) {
            if (debug) {
               Logger.logDebugF("uem       ", "Response '%s' probably prevents reset of content-length response header.", givenResponseFQN);
            }

            return false;
         }
      }

      return true;
   }

   public boolean isContentLengthHeaderForced() {
      return this.contentLengthHeaderForced;
   }

   public boolean shouldInstrumentRequestObject(String requestClassName) {
      // The command-line veto wins over everything; then a null exclusion list allows wrapping,
      // and an exact class-name match forbids it.
      if (!this.requestResponseWrappersAllowedByCommandLinePatterns) {
         return false;
      } else if (this.requestFQNsNotToWrap == null) {
         return true;
      } else {
         String[] fqns = this.requestFQNsNotToWrap;
         int count = fqns.length;

         for(int i = 0; i < count; ++i) {
            String fqn = fqns[i];
            if (fqn.equals(requestClassName)) {
               return false;
            }
         }

         return true;
      }
   }

   public boolean shouldInstrumentResponseObject(String responseClassName) {
      // Same decision order as shouldInstrumentRequestObject, using the response exclusion list.
      if (!this.requestResponseWrappersAllowedByCommandLinePatterns) {
         return false;
      } else if (this.responseFQNsNotToWrap == null) {
         return true;
      } else {
         String[] fqns = this.responseFQNsNotToWrap;
         int count = fqns.length;

         for(int i = 0; i < count; ++i) {
            String fqn = fqns[i];
            if (fqn.equals(responseClassName)) {
               return false;
            }
         }

         return true;
      }
   }

   public SessionStateFormat getSessionStateFormat() {
      return this.sessionStateFormat;
   }

   /**
    * Null or empty IDs skip the search; otherwise the first application whose matchesBootstrapId
    * accepts the ID wins, else null.
    */
   public ApplicationConfiguration getApplicationByBootstrapId(String bootstrapId, boolean isDebug) {
      if (isDebug) {
         Logger.logDebugF("uem       ", "UemConfigurationManager.getApplicationByBootstrapId('%s')", bootstrapId);
      }

      if (!StringUtils.isNullOrEmpty(bootstrapId)) {
         ApplicationConfiguration[] apps = this.getApplicationConfigurations();
         int count = apps.length;

         for(int i = 0; i < count; ++i) {
            ApplicationConfiguration app = apps[i];
            if (app.matchesBootstrapId(bootstrapId, isDebug)) {
               if (isDebug) {
                  Logger.logDebugF("uem       ", "found application '%s' via bootstrapId '%s'", app.getApplicationId(), bootstrapId);
               }

               return app;
            }
         }
      }

      if (isDebug) {
         Logger.logDebugF("uem       ", "no application found with bootstrapId '%s'", bootstrapId);
      }

      return null;
   }

   public void updateVolatileUemConfiguration(String jsonString) throws ParseException {
      // If parsing throws, the assignment is skipped and the previous settings stay.
      this.uemVolatileSettings = UemVolatileSettings.fromJSON(jsonString);
   }

   public UemVolatileSettings getUemVolatileSettings() {
      // Never null for callers: unset settings are replaced by the default.
      return this.uemVolatileSettings != null ? this.uemVolatileSettings : UemVolatileSettings.getDefault();
   }

   public void setUemVolatileSettings(UemVolatileSettings settings) {
      this.uemVolatileSettings = settings;
   }

   public boolean isOriginHeaderValueAllowedForBeaconResponses(String originHeaderValue, boolean logDebug) {
      // Delegates to the matcher configured from "beaconOriginConfig".
      return this.beaconOriginConfig.matches(originHeaderValue, logDebug);
   }

   public boolean isSpecialRequest(String requestUrl) {
      if (StringUtils.isBlank(requestUrl)) {
         return false;
      } else {
         // A request is special when it targets a beacon page or a JS agent or bootstrap file.
         return !this.isCollectorUrl(requestUrl) && !this.isJavaScriptAgentUrl(requestUrl) ? false : true;
      }
   }

   private boolean isJavaScriptAgentUrl(String requestUrl) {
      // Takes the part after the last "/", or the whole URL when there is none, then checks
      // whether it starts with any of the four agent or bootstrap names.
      String filename = StringUtils.lastSuffix(requestUrl, "/");
      if (filename == null) {
         filename = requestUrl;
      }

      return filename.startsWith(this.jsAgentUrl) || filename.startsWith(this.jsAgentDebugUrl) || filename.startsWith(this.jsAgentBootstrapUri) || filename.startsWith(this.jsAgentDebugBootstrapUri);
   }

   /**
    * Null or empty parameters give false; otherwise an exact comparison against each configured
    * content type.
    */
   public boolean isSessionReplayBeaconContentType(String queryStringParameter) {
      if (StringUtils.isNullOrEmpty(queryStringParameter)) {
         return false;
      } else {
         String[] contentTypes = this.sessionReplayBeaconContentTypes;
         int count = contentTypes.length;

         for(int i = 0; i < count; ++i) {
            String sessionReplayBeaconContentType = contentTypes[i];
            if (StringUtils.isEqual(sessionReplayBeaconContentType, queryStringParameter)) {
               return true;
            }
         }

         return false;
      }
   }

   static {
      // Version 1 is the session state format fallback.
      SESSION_STATE_FORMAT_FALLBACK = SessionStateFormat.V1;
   }
}
