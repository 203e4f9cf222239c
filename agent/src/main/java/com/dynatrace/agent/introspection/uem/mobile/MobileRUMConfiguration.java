/*
 * Holds one parsed snapshot of the mobile RUM settings: a revision number, a license flag,
 * applications keyed by id, a default application and a global JSON object. fromJSON parses a
 * server JSON string, substitutes a fallback value for each missing key, and hands the pieces to
 * the private constructor. createFallbackConfig builds the same shape with no applications. All
 * fields are final, but getApplications returns the internal map itself rather than a copy.
 */
package com.dynatrace.agent.introspection.uem.mobile;

import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileRUMConfiguration {

    /**
     * Revision used when the JSON has no revision key, and by the fallback configuration.
     */
    private static final long FALLBACK_REVISION = -1L;
    private static final boolean FALLBACK_RUM_ENABLED_BY_LICENSE = false;

    /**
     * Shared empty object used as globalConfig by the fallback configuration and whenever the JSON
     * has no global config section.
     */
    public static final JSONObject FALLBACK_JSON_OBJECT = new JSONObject();

    // === properties ====

    /**
     * Current version of mobile RUM configuration.
     */
    public final long revision;

    /**
     * License information from the server: whether mobile RUM is enabled by the license.
     */
    public final boolean isRUMEnabledByLicense;

    /**
     * Mobile RUM applications, keyed by their application id.
     */
    private final Map<String, MobileRUMApplication> apps;

    /**
     * The fallback application provides the capturing properties for all
     * unconfigured mobile applications.
     */
    private final MobileRUMApplication defaultApp;


    /**
     * Global config
     */
    public final JSONObject globalConfig;

    private MobileRUMConfiguration(long revision, boolean isRUMEnabledByLicense, List<MobileRUMApplication> appList, MobileRUMApplication defaultAppParam, JSONObject globalConfig) {
        this.revision = revision;
        this.isRUMEnabledByLicense = isRUMEnabledByLicense;
        apps = new HashMap<String, MobileRUMApplication>();
        // Apps are keyed by applicationId; if two apps share an id, the one later in the list
        // replaces the earlier one.
        for (MobileRUMApplication app : appList) {
            apps.put(app.applicationId, app);
        }
        // A missing default app is replaced by a fallback application built with the flag true.
        // This covers the fallback configuration and JSON without a default section.
        if (defaultAppParam == null) {
            defaultAppParam = MobileRUMApplication.createFallback(true);
        }
        defaultApp = defaultAppParam;
        this.globalConfig = globalConfig;
    }


    public Map<String, MobileRUMApplication> getApplications(){
        return apps;
    }

    public static MobileRUMConfiguration createFallbackConfig() {
        return new MobileRUMConfiguration(FALLBACK_REVISION, FALLBACK_RUM_ENABLED_BY_LICENSE, new ArrayList<MobileRUMApplication>(), null,
                                          FALLBACK_JSON_OBJECT);
    }

    /*
     * NOTE: mobileConfigJsonString must not be null or empty
     */
    public static MobileRUMConfiguration fromJSON(String mobileConfigJsonString) throws JSONParser.ParseException {
        // Null, blank and the literal text null are rejected before parsing, ignoring case and
        // surrounding whitespace; for example " NULL " trims to "NULL" and throws.
        if (mobileConfigJsonString == null || mobileConfigJsonString.trim().length() == 0 || "null".equalsIgnoreCase(mobileConfigJsonString.trim())) {
            throw new JSONParser.ParseException(2);
        }

        JSONParser parser = new JSONParser();
        Object parsedJSON = null;
        synchronized (parser) {
            parsedJSON = parser.parse(mobileConfigJsonString);
            // The root must be a JSON object; a top-level array or scalar is rejected with the
            // same exception as empty input.
            if (parsedJSON == null || !(parsedJSON instanceof JSONObject)) {
                throw new JSONParser.ParseException(2);
            }
        }

        JSONObject root = (JSONObject)parsedJSON;

        // A missing revision yields -1 and a missing license flag yields false, so a minimal "{}"
        // still parses.
        long revision = root.queryNumber(MobileRUMSerializationConstants.REVISION, Long.valueOf(FALLBACK_REVISION)).longValue();
        boolean rumEnabledByLicense = root.queryBoolean(MobileRUMSerializationConstants.RUM_LICENSE_AVAILABLE, FALLBACK_RUM_ENABLED_BY_LICENSE);

        JSONObject.JSONArray apps = root.queryJSONArray(MobileRUMSerializationConstants.APPS);

        List<MobileRUMApplication> parsedApps = new ArrayList<MobileRUMApplication>();

        if (apps != null) {
            for (Object appObject : apps) {
                // Each element is parsed as a regular, non-default app. Null results are skipped,
                // so one unusable entry does not fail the whole configuration.
                MobileRUMApplication app = MobileRUMApplication.fromJSON((JSONObject)appObject, false);

                if (app != null) {
                    parsedApps.add(app);
                }
            }
        }

        JSONObject defaultAppJson = root.queryJSONObject(MobileRUMSerializationConstants.DEFAULT_APPLICATION);

        // The default app is parsed with the flag true; when it is absent, null is passed on and
        // the constructor substitutes a fallback.
        MobileRUMApplication defaultApp = defaultAppJson != null ? MobileRUMApplication.fromJSON(defaultAppJson, true) : null;
        
        JSONObject globalConfig = Objects.firstNonNull(root.queryJSONObject(MobileRUMSerializationConstants.GLOBAL_CONFIG),
                                                       FALLBACK_JSON_OBJECT);
        
        return new MobileRUMConfiguration(revision, rumEnabledByLicense, parsedApps, defaultApp, globalConfig);
    }

    public MobileRUMApplication getDefaultMobileRUMApplication() {
        return defaultApp;
    }
}
