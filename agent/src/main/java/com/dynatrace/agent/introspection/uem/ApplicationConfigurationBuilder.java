/*
 * Collects the settings for one application's browser-monitoring configuration and turns them into
 * an immutable-looking ApplicationConfiguration through build(). A builder starts either from
 * newInstance, where every optional field holds the default set in its declaration, or from
 * modify, which copies every value out of an existing configuration. Values then change through
 * the fluent setters or through applicationUemSettingsJSON. That method merges an application JSON
 * object over a defaults JSON object, key by key, and leaves untouched any field whose key appears
 * in neither. build() reads all fields at call time, so it should come last. It also regroups the
 * five injection-related fields into one InjectionSettings.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationConfigurationBuilder {

    // required fields
    private String applicationId;
    /**
     * Fixed at construction; newInstance(String) makes it equal to applicationId, and modify
     * copies it from the source configuration.
     */
    private final String bootstrapId;

    // defaulted fields
    private boolean injectJavaScriptAgent = true;
    private boolean captureServerSide = true;
    private String domainStr = null;
    private String featureHash = "2bnr";
    private String agentLocation = null;
    private String debugAgentLocation = null;
    private String beaconPath = null;
    /**
     * Starts as an empty string. The JSON path can replace it with
     * UemConfiguration.AGENTOPTIONS_FALLBACK, and modify with the string form of the source
     * configuration's options.
     */
    private String agentOptions = "";
    private boolean isRespectDoNotTrackHeader = false;
    private IPInjectionSettings ipInjectionSettings = null;
    private AbstractInjectionSettings<UemServletRequestWrapperInterface> browserInjectionSettings = null;
    private boolean isHealthCheck = false;
    /**
     * Same value as the fallback that applicationUemSettingsJSON uses when "injectionPercentage"
     * is present but has no usable number, so both paths agree on the default.
     */
    private int injectionPercentage = 100000;
    private String applicationIdForCookie = null;
    /**
     * Stays null until a map is supplied or additionalTagAttribute creates one; a null map is
     * passed as is to the configuration.
     */
    private Map<String, String> additionalTagAttributes = null;
    private boolean secureStateCookie = false;
    private String initFeatureHash = "ICA";
    private String etagSuffix = "";
    private boolean cookieOptOutEnabled = false;
    private String jsAgentFilename = null;
    private String jsAgentDebugFilename = null;
    private long jsAgentVersion = 0;
    private boolean prependJsAgentCore = true;
    /**
     * Replaced from the "uemBeaconMaxSize" JSON key. The current value doubles as the fallback
     * there, so an unusable entry leaves this default in place.
     */
    private long maxBeaconSize = 153600L;
    /**
     * This and the next four fields are kept separately and only combined into an
     * InjectionSettings inside build(), so their setters can be called in any order.
     */
    private SerializationConstants.InjectionStrategy injectionStrategy = SerializationConstants.InjectionStrategy.external;
    private SerializationConstants.InjectionMode injectionMode = SerializationConstants.InjectionMode.Automatic;
    private SerializationConstants.InjectionPoint injectionPoint = SerializationConstants.InjectionPoint.Automatic;
    private String injectionPointClass = null;
    private List<InjectionSettings.InjectionRule> injectionRules = null;
    private boolean sessionReplayEnabled = false;
    private int autoHtmlInjectionAnalysisThreshold = 100000;
    private boolean serverTimingForCorrelationEnabled = false;
    /**
     * Null means no attribute was configured. The JSON path uses null as its fallback too, so a
     * present but unusable "sameSiteCookieAttribute" entry resets this to null.
     */
    private SerializationConstants.SameSiteCookieAttribute sameSiteCookieAttribute = null;
    private long minJsVersionForSessionReplay = 0;
    /**
     * Null until set, although the JSON path falls back to IpMasking.None rather than null when
     * the "ipMasking" key is present.
     */
    private SerializationConstants.IpMasking ipAddressMaskingMode = null;
    /**
     * Never read from the UEM JSON; it is only filled by the appAgentOptions setter or copied by
     * modify.
     */
    private JSONObject appAgentOptions;
    private int bp4MaxBeaconSizeKib = 1024; // 1MiB default
    private boolean bp4ChecksumValidation = true;
    private boolean bp4CorsBeaconRequests = false;

    /**
     * Private so that instances come only from the two newInstance factories or from modify.
     */
    private ApplicationConfigurationBuilder(String applicationId, String bootstrapId) {
        this.applicationId = applicationId;
        this.bootstrapId = bootstrapId;
    }

    /** Create a ApplicationConfigurationBuilder with the given, required applicationId, using the applicationId also for bootstrapping. */
    public static ApplicationConfigurationBuilder newInstance(String applicationId) {
        // Uses the application id as the bootstrap id as well; after this, changing applicationId
        // through applicationIdForCookie does not change bootstrapId.
        return newInstance(applicationId, applicationId);
    }

    /** Create a ApplicationConfigurationBuilder with the given, required applicationId and bootstrapId parameters. */
    public static ApplicationConfigurationBuilder newInstance(String applicationId, String bootstrapId) {
        return new ApplicationConfigurationBuilder(applicationId, bootstrapId);
    }

    /** Build a new ApplicationConfiguration instance based on the fields currently set in this builder. */
    public ApplicationConfiguration build() {
        // Built fresh on every call from the current injection fields. Two build() calls with a
        // setter in between therefore give configurations with different injection settings.
        InjectionSettings injectionSettings =
            new InjectionSettings(injectionMode, injectionPoint, injectionPointClass, injectionStrategy, injectionRules);
        // Arguments are positional and many neighbours share a type (runs of String and boolean),
        // so swapping two of them would still compile. The order must be kept in step with the
        // ApplicationConfiguration constructor by hand.
        return new ApplicationConfiguration(
            applicationId,
            injectJavaScriptAgent,
            captureServerSide,
            domainStr,
            featureHash,
            agentLocation,
            debugAgentLocation,
            beaconPath,
            agentOptions,
            ipInjectionSettings,
            browserInjectionSettings,
            isRespectDoNotTrackHeader,
            injectionSettings,
            isHealthCheck,
            injectionPercentage,
            applicationIdForCookie,
            bootstrapId,
            additionalTagAttributes,
            secureStateCookie,
            initFeatureHash,
            etagSuffix,
            cookieOptOutEnabled,
            jsAgentFilename,
            jsAgentDebugFilename,
            jsAgentVersion,
            prependJsAgentCore,
            maxBeaconSize,
            sessionReplayEnabled,
            autoHtmlInjectionAnalysisThreshold,
            serverTimingForCorrelationEnabled,
            sameSiteCookieAttribute,
            minJsVersionForSessionReplay,
            ipAddressMaskingMode,
            appAgentOptions,
            bp4MaxBeaconSizeKib,
            bp4ChecksumValidation,
            bp4CorsBeaconRequests
        );
    }

    /** Modify an existing ApplicationConfiguration instance. The returned builder will already have all its fields set to the values from
     * the given application, and setting further values will overwrite existing values as expected. */
    public static ApplicationConfigurationBuilder modify(ApplicationConfiguration app) {
        // Reads the source configuration partly through direct field access and partly through
        // getters. The result mirrors the configuration's state at this moment, not later changes
        // to it.
        ApplicationConfigurationBuilder builder = new ApplicationConfigurationBuilder(app.getApplicationId(), app.bootstrapId);
        builder.injectJavaScriptAgent = app.injectJavaScriptAgent;
        builder.captureServerSide = app.captureServerSide;
        builder.domainStr = app.domain;
        builder.featureHash = app.featureHash;
        builder.agentLocation = app.agentLocation;
        builder.debugAgentLocation = app.debugAgentLocation;
        builder.beaconPath = app.beaconPath;
        // toString is called here, so the source configuration's agentOptions must not be null or
        // this line throws a NullPointerException.
        builder.agentOptions = app.agentOptions.toString();
        builder.ipInjectionSettings = app.getIpInjectionSettings();
        builder.browserInjectionSettings = app.getBrowserInjectionSettings();
        builder.isRespectDoNotTrackHeader = app.isRespectDoNotTrackHeader;
        // The configuration's single InjectionSettings is split back into the five builder fields
        // so that build() can reassemble it. Each of them must be copied, or build() would
        // silently restore the declaration defaults.
        builder.injectionStrategy = app.getInjectionSettings().getInjectionStrategy();
        builder.injectionPoint = app.getInjectionSettings().getInjectionPoint();
        builder.injectionMode = app.getInjectionSettings().getInjectionMode();
        builder.injectionPointClass = app.getInjectionSettings().getInjectionPointClass();
        builder.injectionRules = app.getInjectionSettings().getInjectionRules();
        builder.isHealthCheck = app.healthCheckEnabled;
        // The percentage lives inside a nested settings object on the configuration, but the
        // builder keeps it as a plain int.
        builder.injectionPercentage = app.percentageInjectionSettings.getInjectionPercentage();
        builder.applicationIdForCookie = app.appIdOnCookie;
        // The builder stores the same map reference that the configuration holds rather than a new
        // map.
        builder.additionalTagAttributes = app.additionalTagAttributes;
        builder.secureStateCookie = app.secureStateCookie;
        builder.initFeatureHash = app.initFeatureHash;
        builder.etagSuffix = app.etagSuffix;
        builder.cookieOptOutEnabled = app.cookieOptOutEnabled;
        builder.jsAgentFilename = app.jsAgentFilename;
        builder.jsAgentDebugFilename = app.jsAgentDebugFilename;
        builder.jsAgentVersion = app.jsAgentversion;
        builder.prependJsAgentCore = app.prependJsAgentCore;
        builder.maxBeaconSize = app.maxBeaconSize;
        builder.sessionReplayEnabled = app.sessionReplayEnabled;
        builder.autoHtmlInjectionAnalysisThreshold = app.autoHtmlInjectionAnalysisThreshold;
        builder.minJsVersionForSessionReplay = app.minJsAgentVersionForSessionReplay;
        builder.serverTimingForCorrelationEnabled = app.serverTimingForCorrelationEnabled;
        builder.sameSiteCookieAttribute = app.sameSiteCookieAttribute;
        builder.ipAddressMaskingMode = app.ipAddressMaskingMode;
        builder.appAgentOptions = app.appAgentOptions;
        builder.bp4MaxBeaconSizeKib = app.bp4MaxBeaconSizeKib;
        builder.bp4ChecksumValidation = app.bp4ChecksumValidation;
        builder.bp4CorsBeaconRequests = app.bp4CorsBeaconRequests;
        return builder;
    }

    /**
     * Gives callers the bootstrap id before build(); it is the only getter the builder offers.
     */
    public String getBootstrapId() {
        return bootstrapId;
    }

    /**
     * Receives the value of the "enabled" JSON key in applicationUemSettingsJSON.
     */
    public ApplicationConfigurationBuilder javaScriptInjectionMode(boolean inject) {
        injectJavaScriptAgent = inject;
        return this;
    }

    /**
     * The JSON key "ignoreDoNotTrack" has the opposite meaning, so applicationUemSettingsJSON
     * negates it before calling this.
     */
    public ApplicationConfigurationBuilder respectDoNotTrackHeader(boolean respectDoNotTrackHeader) {
        isRespectDoNotTrackHeader = respectDoNotTrackHeader;
        return this;
    }

    public ApplicationConfigurationBuilder featureHash(String featureHash) {
        this.featureHash = featureHash;
        return this;
    }

    /**
     * Accepts null and empty strings without checks, unlike beaconPath and domain.
     */
    public ApplicationConfigurationBuilder agentOptions(String agentOptions) {
        this.agentOptions = agentOptions;
        return this;
    }

    public ApplicationConfigurationBuilder agentLocation(String agentLocation) {
        this.agentLocation = agentLocation;
        return this;
    }

    public ApplicationConfigurationBuilder debugAgentLocation(String debugAgentLocation) {
        this.debugAgentLocation = debugAgentLocation;
        return this;
    }

    public ApplicationConfigurationBuilder beaconPath(String beaconPath) {
        // A null argument is ignored instead of clearing the field. Once a path is set, this
        // setter cannot reset it to null; modify copies the source configuration's value, which
        // may itself be null.
        if (beaconPath != null) this.beaconPath = beaconPath;
        return this;
    }

    public ApplicationConfigurationBuilder domain(String domain) {
        // Null is ignored as in beaconPath. applicationUemSettingsJSON relies on this: a "domain"
        // key with no usable string passes null and keeps the previous domain.
        if (domain != null) this.domainStr = domain;
        return this;
    }

    public ApplicationConfigurationBuilder injectionStrategy(SerializationConstants.InjectionStrategy strategy) {
        this.injectionStrategy = strategy;
        return this;
    }

    public ApplicationConfigurationBuilder injectionMode(SerializationConstants.InjectionMode injectionMode) {
        this.injectionMode = injectionMode;
        return this;
    }

    public ApplicationConfigurationBuilder injectionPoint(SerializationConstants.InjectionPoint injectionPoint) {
        this.injectionPoint = injectionPoint;
        return this;
    }

    public ApplicationConfigurationBuilder injectionPointClass(String injectionPointClass) {
        this.injectionPointClass = injectionPointClass;
        return this;
    }

    /**
     * Stores the caller's list reference; build() hands that same list to the new
     * InjectionSettings.
     */
    public ApplicationConfigurationBuilder injectionRules(List<InjectionSettings.InjectionRule> injectionRules) {
        this.injectionRules = injectionRules;
        return this;
    }

    public ApplicationConfigurationBuilder ipInjectionSettings(IPInjectionSettings ipInjectionSettings) {
        this.ipInjectionSettings = ipInjectionSettings;
        return this;
    }

    public ApplicationConfigurationBuilder browserInjectionSettings(AbstractInjectionSettings<UemServletRequestWrapperInterface> browserInjectionSettings) {
        this.browserInjectionSettings = browserInjectionSettings;
        return this;
    }

    public ApplicationConfigurationBuilder healthCheck(boolean healthCheck) {
        this.isHealthCheck = healthCheck;
        return this;
    }

    /**
     * No range check is made; any int, including negative values, is stored as given.
     */
    public ApplicationConfigurationBuilder injectionPercentage(int injectionPercentage) {
        this.injectionPercentage = injectionPercentage;
        return this;
    }

    public ApplicationConfigurationBuilder captureServerSide(boolean captureServerSide) {
        this.captureServerSide = captureServerSide;
        return this;
    }

    /**
     * Besides storing the cookie id, this fills in a missing applicationId, so calling it is the
     * only way a builder made with a null id gets one.
     */
    public ApplicationConfigurationBuilder applicationIdForCookie(String applicationIdForCookie) {
        // without an applicationId, fall back to a usable placeholder
        if (applicationId == null) {
            if (StringUtils.isNullOrEmpty(applicationIdForCookie)) {
                applicationId = "";
            } else {
                applicationId = "Default Application";
            }
        }

        this.applicationIdForCookie = applicationIdForCookie;
        return this;
    }

    /**
     * Replaces the whole map, so entries added earlier through additionalTagAttribute are dropped;
     * a null argument clears them.
     */
    public ApplicationConfigurationBuilder additionalTagAttributes(Map<String,String> additionalTagAttributes) {
        this.additionalTagAttributes = additionalTagAttributes;
        return this;
    }

    public ApplicationConfigurationBuilder secureStateCookie(boolean secureStateCookie) {
        this.secureStateCookie = secureStateCookie;
        return this;
    }

    /**
     * Adds one entry and creates a HashMap on first use. With a HashMap, a repeated key overwrites
     * the earlier value and a null key or value is accepted.
     */
    public ApplicationConfigurationBuilder additionalTagAttribute(String key, String value) {
        if (this.additionalTagAttributes == null) {
            this.additionalTagAttributes = new HashMap<String, String>();
        }
        // When a map was supplied earlier by the plural setter or copied by modify, the entry goes
        // into that supplied map object rather than a new one.
        this.additionalTagAttributes.put(key, value);
        return this;
    }

    /**
     * The parameter is named featureHash but sets initFeatureHash, a separate field with its own
     * default; featureHash itself is unchanged.
     */
    public ApplicationConfigurationBuilder initFeatureHash(String featureHash) {
        this.initFeatureHash = featureHash;
        return this;
    }

    public ApplicationConfigurationBuilder etagSuffix(String etagSuffix) {
        this.etagSuffix = etagSuffix;
        return this;
    }

    /**
     * Filled from the JSON key "suppressStateCookie", whose name differs from this field's name.
     */
    public ApplicationConfigurationBuilder cookieOptOutEnabled(boolean cookieOptOutEnabled) {
        this.cookieOptOutEnabled = cookieOptOutEnabled;
        return this;
    }

    public ApplicationConfigurationBuilder jsAgentFilename(String jsAgentFilename) {
        this.jsAgentFilename = jsAgentFilename;
        return this;
    }

    /**
     * Filled from the JSON key "jsAgentFilenameDebug", which differs from this setter's name.
     */
    public ApplicationConfigurationBuilder jsAgentDebugFilename(String jsAgentDebugFilename) {
        this.jsAgentDebugFilename = jsAgentDebugFilename;
        return this;
    }

    public ApplicationConfigurationBuilder jsAgentVersion(long jsAgentVersion) {
        this.jsAgentVersion = jsAgentVersion;
        return this;
    }

    /**
     * Filled from the JSON key "uemBeaconMaxSize". The value is stored without bounds checks, so
     * zero or negative values pass through.
     */
    public ApplicationConfigurationBuilder maxBeaconSize(long maxBeaconSize) {
        this.maxBeaconSize = maxBeaconSize;
        return this;
    }

    public ApplicationConfigurationBuilder prependJsAgentCore(boolean prependCore) {
        this.prependJsAgentCore = prependCore;
        return this;
    }

    public ApplicationConfigurationBuilder sessionReplayEnabled(boolean sessionReplayEnabled) {
        this.sessionReplayEnabled = sessionReplayEnabled;
        return this;
    }

    /**
     * Receives the "autoHtmlInjectionAnalysisThreshold" JSON value after it is narrowed to an int;
     * the JSON fallback equals the field default.
     */
    public ApplicationConfigurationBuilder autoHtmlInjectionAnalysisThreshold(int autoHtmlInjectionAnalysisThreshold) {
        this.autoHtmlInjectionAnalysisThreshold = autoHtmlInjectionAnalysisThreshold;
        return this;
    }


  /** Sets serverTimingForCorrelationEnabled. See {@link ApplicationConfiguration#serverTimingForCorrelationEnabled} */
  public ApplicationConfigurationBuilder serverTimingForCorrelationEnabled(boolean serverTimingForCorrelationEnabled) {
    this.serverTimingForCorrelationEnabled = serverTimingForCorrelationEnabled;
    return this;
  }

  /** Sets sameSiteCookieAttribute. See {@link ApplicationConfiguration#sameSiteCookieAttribute} */
  public ApplicationConfigurationBuilder sameSiteCookieAttribute(SerializationConstants.SameSiteCookieAttribute sameSiteCookieAttribute) {
    this.sameSiteCookieAttribute = sameSiteCookieAttribute;
    return this;
  }

  /** Sets minJsVersionForSessionReplay. See {@link ApplicationConfiguration#minJsVersionForSessionReplay} */
  public ApplicationConfigurationBuilder minJsVersionForSessionReplay(long minJsVersionForSessionReplay) {
    // Filled from the JSON key "minJsAgentVersionForSessionReplay", whose name differs from this
    // field's.
    this.minJsVersionForSessionReplay = minJsVersionForSessionReplay;
    return this;
  }

    /**
     * Filled from the JSON key "ipMasking".
     */
    public ApplicationConfigurationBuilder ipAddressMaskingMode(SerializationConstants.IpMasking ipAddressMaskingMode) {
        this.ipAddressMaskingMode = ipAddressMaskingMode;
        return this;
    }

    /**
     * No JSON key feeds this value; applicationUemSettingsJSON never calls it.
     */
    public ApplicationConfigurationBuilder appAgentOptions(JSONObject appAgentOptions) {
        this.appAgentOptions = appAgentOptions;
        return this;
    }

    /**
     * Stored as given; the JSON path narrows the parsed number with intValue, so a fractional
     * value loses its fraction.
     */
    public ApplicationConfigurationBuilder bp4MaxBeaconSizeKib(int bp4MaxBeaconSizeKib) {
        this.bp4MaxBeaconSizeKib = bp4MaxBeaconSizeKib;
        return this;
    }

    public ApplicationConfigurationBuilder bp4ChecksumValidation(boolean bp4ChecksumValidation) {
        this.bp4ChecksumValidation = bp4ChecksumValidation;
        return this;
    }

    public ApplicationConfigurationBuilder bp4CorsBeaconRequests(boolean bp4CorsBeaconRequests) {
        this.bp4CorsBeaconRequests = bp4CorsBeaconRequests;
        return this;
    }

    /**
     * Configure this builder with all data in the "applicationUemSettings" JSON.
     * All options that are not present in the supplied JSON will keep the values of the current builder instance.
     *
     * @param applicationUemSettings JSON object with UEM settings
     * @return this builder
     * @throws JSONParser.ParseException if applicationUemSettings JSON contains invalid values or has wrong structure
     */
    public ApplicationConfigurationBuilder applicationUemSettingsJSON(JSONObject applicationUemSettings) throws JSONParser.ParseException {
        // Passes null defaults, so containsKey reports every key of the defaults object as absent
        // and only keys of applicationUemSettings are applied.
        return applicationUemSettingsJSON(applicationUemSettings, null);
    }

    /**
     * Configure this builder with applicationUemSettings and defaultUemSettings. All UEM settings that are not present in the
     * JSON config applicationUemSettings are taken from the default UEM settings defaultUemSettings (if they are present there at all). All
     * options that are not present in any of the supplied JSON objects will keep the values of the current builder instance.
     *
     * @param applicationUemSettings JSON object with UEM settings, may be null to ignore
     * @param defaultUemSettings     JSON object with UEM settings, may be null to ignore
     * @return this builder
     * @throws JSONParser.ParseException if applicationUemSettings or defaultUemSettings JSON contains invalid values or has wrong structure
     */
    public ApplicationConfigurationBuilder applicationUemSettingsJSON(JSONObject applicationUemSettings, JSONObject defaultUemSettings) throws JSONParser.ParseException {

        // Each block below follows one rule: the application object wins if it has the key,
        // otherwise the defaults object is used if it has the key, otherwise the field keeps its
        // value. Presence is checked by key only, so a key holding an unusable value still wins
        // over the defaults and then yields the query fallback.
        if (containsKey(applicationUemSettings, "enabled")) {
            // The single-argument queryBoolean has no fallback value, unlike most other boolean
            // queries in this method.
            javaScriptInjectionMode(applicationUemSettings.queryBoolean("enabled"));
        } else if (containsKey(defaultUemSettings, "enabled")) {
            javaScriptInjectionMode(defaultUemSettings.queryBoolean("enabled"));
        }

        // server-side capture is enabled by default (if no config is provided).
        if (containsKey(applicationUemSettings, "captureServerSide")) {
            // The fallback is the current field value, so a present but unusable entry keeps true
            // from the declaration, or whatever modify copied.
            captureServerSide(applicationUemSettings.queryBoolean("captureServerSide", captureServerSide));
        } else if (containsKey(defaultUemSettings, "captureServerSide")) {
            captureServerSide(defaultUemSettings.queryBoolean("captureServerSide", captureServerSide));
        }


        if (containsKey(applicationUemSettings, "domain")) {
            // The null fallback reaches domain(), which ignores null, so an unusable entry keeps
            // the old domain instead of clearing it.
            domain(applicationUemSettings.queryString("domain", null));
        } else if (containsKey(defaultUemSettings, "domain")) {
            domain(defaultUemSettings.queryString("domain", null));
        }

        if (containsKey(applicationUemSettings, "featureHash")) {
            featureHash(applicationUemSettings.queryString("featureHash", featureHash));
        } else if (containsKey(defaultUemSettings, "featureHash")) {
            featureHash(defaultUemSettings.queryString("featureHash", featureHash));
        }

        if (containsKey(applicationUemSettings, "agentLocation")) {
            agentLocation(applicationUemSettings.queryString("agentLocation", agentLocation));
        } else if (containsKey(defaultUemSettings, "agentLocation")) {
            agentLocation(defaultUemSettings.queryString("agentLocation", agentLocation));
        }

        if (containsKey(applicationUemSettings, "debugAgentLocation")) {
            debugAgentLocation(applicationUemSettings.queryString("debugAgentLocation", debugAgentLocation));
        } else if (containsKey(defaultUemSettings, "debugAgentLocation")) {
            debugAgentLocation(defaultUemSettings.queryString("debugAgentLocation", debugAgentLocation));
        }

        if (containsKey(applicationUemSettings, "beaconPath")) {
            beaconPath(applicationUemSettings.queryString("beaconPath", beaconPath));
        } else if (containsKey(defaultUemSettings, "beaconPath")) {
            beaconPath(defaultUemSettings.queryString("beaconPath", beaconPath));
        }

        if (containsKey(applicationUemSettings, "agentOptions")) {
            // Here the fallback is a shared constant rather than the current field value, so an
            // unusable entry overwrites any earlier agentOptions.
            agentOptions(applicationUemSettings.queryString("agentOptions", UemConfiguration.AGENTOPTIONS_FALLBACK));
        } else if (containsKey(defaultUemSettings, "agentOptions")) {
            agentOptions(defaultUemSettings.queryString("agentOptions", UemConfiguration.AGENTOPTIONS_FALLBACK));
        }

        // Both keys must sit in the same object; the settings are parsed from a single object and
        // never mixed. If the application has "ipWhitelist" but not "ipRestrictions", the defaults
        // object is tried as a whole.
        if (containsKey(applicationUemSettings, "ipWhitelist") &&
            containsKey(applicationUemSettings, "ipRestrictions")) {
            ipInjectionSettings(IPInjectionSettings.fromJson(applicationUemSettings));
        } else if (containsKey(defaultUemSettings, "ipWhitelist") &&
            containsKey(defaultUemSettings, "ipRestrictions")) {
            ipInjectionSettings(IPInjectionSettings.fromJson(defaultUemSettings));
        }

        // This V2 block and the V3 block below run one after the other and independently. If
        // either object carries "browserWhitelist" with "browserMatcherV3", that V3 result
        // overwrites any V2 result set here. Example: application with the V2 keys and defaults
        // with the V3 keys ends with the V3 settings from the defaults.
        if (containsKey(applicationUemSettings, "browserWhitelist") &&
            containsKey(applicationUemSettings, "browserMatcherV2")) {
            browserInjectionSettings(BrowserInjectionSettingsV2.fromJson(applicationUemSettings));
        } else if (containsKey(defaultUemSettings, "browserWhitelist") &&
            containsKey(defaultUemSettings, "browserMatcherV2")) {
            browserInjectionSettings(BrowserInjectionSettingsV2.fromJson(defaultUemSettings));
        }

        if (containsKey(applicationUemSettings, "browserWhitelist") &&
            containsKey(applicationUemSettings, "browserMatcherV3")) {
            browserInjectionSettings(BrowserInjectionSettingsV3.fromJson(applicationUemSettings));
        } else if (containsKey(defaultUemSettings, "browserWhitelist") &&
            containsKey(defaultUemSettings, "browserMatcherV3")) {
            browserInjectionSettings(BrowserInjectionSettingsV3.fromJson(defaultUemSettings));
        }

        if (containsKey(applicationUemSettings, "ignoreDoNotTrack")) {
            // Negated twice: the fallback is the inverse of the current flag and the result is
            // inverted again. Example: respect is false, so the fallback is true, and an unusable
            // entry gives !true = false, leaving the flag unchanged.
            respectDoNotTrackHeader(!applicationUemSettings.queryBoolean("ignoreDoNotTrack", !isRespectDoNotTrackHeader));
        } else if (containsKey(defaultUemSettings, "ignoreDoNotTrack")) {
            respectDoNotTrackHeader(!defaultUemSettings.queryBoolean("ignoreDoNotTrack", !isRespectDoNotTrackHeader));
        }

        if (containsKey(applicationUemSettings, "injectionMode")) {
            // Unlike the fields using the current value, an unusable enum string here resets the
            // mode to Automatic, discarding a mode set earlier.
            injectionMode(applicationUemSettings.queryEnum("injectionMode", SerializationConstants.InjectionMode.class, SerializationConstants.InjectionMode.Automatic));
        } else if (containsKey(defaultUemSettings, "injectionMode")) {
            injectionMode(defaultUemSettings.queryEnum("injectionMode", SerializationConstants.InjectionMode.class, SerializationConstants.InjectionMode.Automatic));
        }

        if (containsKey(applicationUemSettings, "injectionPoint")) {
            injectionPoint(applicationUemSettings.queryEnum("injectionPoint", SerializationConstants.InjectionPoint.class, SerializationConstants.InjectionPoint.Automatic));
        } else if (containsKey(defaultUemSettings, "injectionPoint")) {
            injectionPoint(defaultUemSettings.queryEnum("injectionPoint", SerializationConstants.InjectionPoint.class, SerializationConstants.InjectionPoint.Automatic));
        }

        if (containsKey(applicationUemSettings, "injectionStrategy")) {
            injectionStrategy(applicationUemSettings.queryEnum("injectionStrategy", SerializationConstants.InjectionStrategy.class, SerializationConstants.InjectionStrategy.external));
        } else if (containsKey(defaultUemSettings, "injectionStrategy")) {
            injectionStrategy(defaultUemSettings.queryEnum("injectionStrategy", SerializationConstants.InjectionStrategy.class, SerializationConstants.InjectionStrategy.external));
        }

        // The null fallback passes straight to the setter, which does not filter null, so an
        // unusable entry clears the class name.
        if (containsKey(applicationUemSettings, "injectionPointClass")) {
            injectionPointClass(applicationUemSettings.queryString("injectionPointClass", null));
        } else if (containsKey(defaultUemSettings, "injectionPointClass")) {
            injectionPointClass(defaultUemSettings.queryString("injectionPointClass", null));
        }

        if (containsKey(applicationUemSettings, "injectionRules")) {
            // The whole JSON object is parsed into an InjectionSettings, but only its rules are
            // kept; mode, point, strategy and class come from their own keys above.
            injectionRules(InjectionSettings.fromJSON(applicationUemSettings).getInjectionRules());
        } else if (containsKey(defaultUemSettings, "injectionRules")) {
            injectionRules(InjectionSettings.fromJSON(defaultUemSettings).getInjectionRules());
        }

        if (containsKey(applicationUemSettings, "healthCheckEnabled")) {
            healthCheck(applicationUemSettings.queryBoolean("healthCheckEnabled"));
        } else if (containsKey(defaultUemSettings, "healthCheckEnabled")) {
            healthCheck(defaultUemSettings.queryBoolean("healthCheckEnabled"));
        }

        if (containsKey(applicationUemSettings, "injectionPercentage")) {
            // The parsed number is narrowed with intValue, so a fractional or out-of-range value
            // is truncated.
            injectionPercentage(applicationUemSettings.queryNumber("injectionPercentage", 100000).intValue());
        } else if (containsKey(defaultUemSettings, "injectionPercentage")) {
            injectionPercentage(defaultUemSettings.queryNumber("injectionPercentage", 100000).intValue());
        }

        if (containsKey(applicationUemSettings, "cookieAppId")) {
            // The value is URL-decoded first and then passes through applicationIdForCookie, so
            // this key can also give a builder with a null applicationId its placeholder id.
            applicationIdForCookie(URIUtils.decodeURLOrNull(applicationUemSettings.queryString("cookieAppId", null), DebugFlags.debugUemIntrospectionJava));
        } else if (containsKey(defaultUemSettings, "cookieAppId")) {
            applicationIdForCookie(URIUtils.decodeURLOrNull(defaultUemSettings.queryString("cookieAppId", null), DebugFlags.debugUemIntrospectionJava));
        }

        if (containsKey(applicationUemSettings, "tagAttributes")) {
            // Replaces the whole attribute map with the parsed one, so attributes added before
            // this call through additionalTagAttribute are lost.
            additionalTagAttributes(applicationUemSettings.queryStringMap("tagAttributes", null));
        } else if (containsKey(defaultUemSettings, "tagAttributes")) {
            additionalTagAttributes(defaultUemSettings.queryStringMap("tagAttributes", null));
        }

        if (containsKey(applicationUemSettings, "secureStateCookie")) {
            secureStateCookie(applicationUemSettings.queryBoolean("secureStateCookie", secureStateCookie));
        } else if (containsKey(defaultUemSettings, "secureStateCookie")) {
            secureStateCookie(defaultUemSettings.queryBoolean("secureStateCookie", secureStateCookie));
        }

        if (containsKey(applicationUemSettings, "initFeatureHash")) {
            initFeatureHash(applicationUemSettings.queryString("initFeatureHash", initFeatureHash));
        } else if (containsKey(defaultUemSettings, "initFeatureHash")) {
            initFeatureHash(defaultUemSettings.queryString("initFeatureHash", initFeatureHash));
        }

        if (containsKey(applicationUemSettings, "etagSuffix")) {
            // Falls back to "" rather than the current suffix, so an unusable entry clears any
            // earlier value.
            etagSuffix(applicationUemSettings.queryString("etagSuffix", ""));
        } else if (containsKey(defaultUemSettings, "etagSuffix")) {
            etagSuffix(defaultUemSettings.queryString("etagSuffix", ""));
        }

        if (containsKey(applicationUemSettings, "suppressStateCookie")) {
            // The JSON key is "suppressStateCookie" while the field is cookieOptOutEnabled; when
            // the key is present, an unusable value resets the flag to false.
            cookieOptOutEnabled(applicationUemSettings.queryBoolean("suppressStateCookie", false));
        } else if (containsKey(defaultUemSettings, "suppressStateCookie")) {
            cookieOptOutEnabled(defaultUemSettings.queryBoolean("suppressStateCookie", false));
        }

        if(containsKey(applicationUemSettings, "jsAgentFilename")) {
            jsAgentFilename(applicationUemSettings.queryString("jsAgentFilename", null));
        } else if (containsKey(defaultUemSettings, "jsAgentFilename")) {
            jsAgentFilename(defaultUemSettings.queryString("jsAgentFilename", null));
        }

        if(containsKey(applicationUemSettings, "jsAgentFilenameDebug")) {
            jsAgentDebugFilename(applicationUemSettings.queryString("jsAgentFilenameDebug", null));
        } else if (containsKey(defaultUemSettings, "jsAgentFilenameDebug")) {
            jsAgentDebugFilename(defaultUemSettings.queryString("jsAgentFilenameDebug", null));
        }

        if(containsKey(applicationUemSettings, "jsAgentVersion")) {
            // queryNumber is called without a fallback here, unlike most number keys; the result
            // is widened to long with longValue.
            jsAgentVersion(applicationUemSettings.queryNumber("jsAgentVersion").longValue());
        } else if (containsKey(defaultUemSettings, "jsAgentVersion")) {
            jsAgentVersion(defaultUemSettings.queryNumber("jsAgentVersion").longValue());
        }

        if(containsKey(applicationUemSettings, "prependJsAgentCore")) {
            // Falls back to true, the declaration default, rather than the current field value.
            prependJsAgentCore(applicationUemSettings.queryBoolean("prependJsAgentCore", true));
        } else if (containsKey(defaultUemSettings, "prependJsAgentCore")) {
            prependJsAgentCore(defaultUemSettings.queryBoolean("prependJsAgentCore", true));
        }

        if(containsKey(applicationUemSettings, "uemBeaconMaxSize")) {
            // The current maxBeaconSize is the fallback, so an unusable entry keeps the earlier
            // value.
            maxBeaconSize(applicationUemSettings.queryNumber("uemBeaconMaxSize", maxBeaconSize).longValue());
        } else if (containsKey(defaultUemSettings, "uemBeaconMaxSize")) {
            maxBeaconSize(defaultUemSettings.queryNumber("uemBeaconMaxSize", maxBeaconSize).longValue());
        }

        if (containsKey(applicationUemSettings, "sessionReplayEnabled")) {
            sessionReplayEnabled(applicationUemSettings.queryBoolean("sessionReplayEnabled", false));
        } else if (containsKey(defaultUemSettings, "sessionReplayEnabled")) {
            sessionReplayEnabled(defaultUemSettings.queryBoolean("sessionReplayEnabled", false));
        }

        if (containsKey(applicationUemSettings, "autoHtmlInjectionAnalysisThreshold")) {
            autoHtmlInjectionAnalysisThreshold(applicationUemSettings.queryNumber("autoHtmlInjectionAnalysisThreshold", 100000).intValue());
        } else if (containsKey(defaultUemSettings, "autoHtmlInjectionAnalysisThreshold")) {
            autoHtmlInjectionAnalysisThreshold(defaultUemSettings.queryNumber("autoHtmlInjectionAnalysisThreshold", 100000).intValue());
        }


    if (containsKey(applicationUemSettings, "serverTimingForCorrelationEnabled")) {
      serverTimingForCorrelationEnabled(applicationUemSettings.queryBoolean("serverTimingForCorrelationEnabled", false));
    } else if (containsKey(defaultUemSettings, "serverTimingForCorrelationEnabled")) {
      serverTimingForCorrelationEnabled(defaultUemSettings.queryBoolean("serverTimingForCorrelationEnabled", false));
    }

    if (containsKey(applicationUemSettings, "sameSiteCookieAttribute")) {
      // The null fallback means an unusable entry clears any attribute set earlier.
      sameSiteCookieAttribute(applicationUemSettings.queryEnum("sameSiteCookieAttribute", SerializationConstants.SameSiteCookieAttribute.class, null));
    } else if (containsKey(defaultUemSettings, "sameSiteCookieAttribute")) {
      sameSiteCookieAttribute(defaultUemSettings.queryEnum("sameSiteCookieAttribute", SerializationConstants.SameSiteCookieAttribute.class, null));
    }

    if (containsKey(applicationUemSettings, "minJsAgentVersionForSessionReplay")) {
      // The fallback is the current value, so an unusable entry keeps it; the JSON key name
      // differs from the field name.
      minJsVersionForSessionReplay(applicationUemSettings.queryNumber("minJsAgentVersionForSessionReplay", minJsVersionForSessionReplay).longValue());
    } else if (containsKey(defaultUemSettings, "minJsAgentVersionForSessionReplay")) {
      minJsVersionForSessionReplay(defaultUemSettings.queryNumber("minJsAgentVersionForSessionReplay", minJsVersionForSessionReplay).longValue());
    }

        if (containsKey(applicationUemSettings, "ipMasking")) {
            // Falls back to None rather than the null field default, so the mere presence of the
            // key replaces null with an enum value.
            ipAddressMaskingMode(applicationUemSettings.queryEnum("ipMasking", SerializationConstants.IpMasking.class, SerializationConstants.IpMasking.None));
        } else if (containsKey(defaultUemSettings, "ipMasking")) {
            ipAddressMaskingMode(defaultUemSettings.queryEnum("ipMasking", SerializationConstants.IpMasking.class, SerializationConstants.IpMasking.None));
        }

        if (containsKey(applicationUemSettings, "bp4MaxBeaconSizeKib")) {
            // Uses the no-fallback overload of queryNumber and narrows the number to an int.
            bp4MaxBeaconSizeKib(applicationUemSettings.queryNumber("bp4MaxBeaconSizeKib").intValue());
        } else if (containsKey(defaultUemSettings, "bp4MaxBeaconSizeKib")) {
            bp4MaxBeaconSizeKib(defaultUemSettings.queryNumber("bp4MaxBeaconSizeKib").intValue());
        }

        if (containsKey(applicationUemSettings, "bp4ChecksumValidation")) {
            // This and the next key use the single-argument queryBoolean, with no fallback given.
            bp4ChecksumValidation(applicationUemSettings.queryBoolean("bp4ChecksumValidation"));
        } else if (containsKey(defaultUemSettings, "bp4ChecksumValidation")) {
            bp4ChecksumValidation(defaultUemSettings.queryBoolean("bp4ChecksumValidation"));
        }

        if (containsKey(applicationUemSettings, "bp4CorsBeaconRequests")) {
            bp4CorsBeaconRequests(applicationUemSettings.queryBoolean("bp4CorsBeaconRequests"));
        } else if (containsKey(defaultUemSettings, "bp4CorsBeaconRequests")) {
            bp4CorsBeaconRequests(defaultUemSettings.queryBoolean("bp4CorsBeaconRequests"));
        }



        // Returns the same builder, so calls can be chained and build() can follow directly.
        return this;
    }

    /**
     * Treats a null settings object as one with no keys. This is why both JSON arguments may be
     * null: every lookup in a null object then reports the key as absent.
     */
    private static boolean containsKey(JSONObject uemSettings, String key) {
        return uemSettings != null && uemSettings.containsKey(key);
    }
}
