/*
 * Holds the immutable settings of one mobile application, read from a JSON object or filled
 * entirely from built-in defaults. fromJSON reads each key with its matching default constant as a
 * fallback and returns null for entries without an applicationId. createFallback builds an
 * instance with an empty id and every default value. The caller-supplied isDefault flag combined
 * with an empty id marks the fallback instance. getOverloadPrevention looks up throttling for this
 * id in the volatile settings of the configuration it is given.
 */
package com.dynatrace.agent.introspection.uem.mobile;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.mobile.MobileRUMSerializationConstants.MobileRUMCapturingState;
import com.dynatrace.agent.introspection.uem.throttling.MultiThrottle;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

@GraalNativeInitializeAtBuildTime
public class MobileRUMApplication {

    /**
     * The defaults below are used by fromJSON when a key is absent and by createFallback for every
     * field.
     */
    public static final boolean MOBILE_APP_DEFAULT_CAPTURE_ALL = true;

    public static final int MOBILE_APP_DEFAULT_SENDINTERVAL = 120;

    /**
     * 150 * 1024 gives 153600.
     */
    public static final long MOBILE_APP_DEFAULT_BEACONMAXSIZE = 150 * 1024;

    public static final int MOBILE_APP_DEFAULT_VISIT_TIMEOUT = 0;

    public static final MobileRUMCapturingState MOBILE_APP_DEFAULT_CAPTURE_LIFECYCLE = MobileRUMCapturingState.ON;
    public static final MobileRUMCapturingState MOBILE_APP_DEFAULT_CAPTURE_ERRORS = MobileRUMCapturingState.ON;
    public static final MobileRUMCapturingState MOBILE_APP_DEFAULT_CAPTURE_CRASHES = MobileRUMCapturingState.ON;

    /**
     * Used when trafficControlPercentage is absent from the JSON.
     */
    public static final int MOBILE_APP_DEFAULT_TRAFFIC_CONTROL_PERCENTAGE = 100;
    public static final boolean MOBILE_APP_DEFAULT_SESSION_REPLAY_ENABLED = false;

    public final String applicationId;

    public final boolean capture;
    public final int sendInterval;

    public final MobileRUMCapturingState lifecycleCapturingMode;
    public final MobileRUMCapturingState crashReportCapturingMode;
    public final MobileRUMCapturingState errorReportCapturingMode;

    public final int visitTimeouts;

    public final long beaconMaxSize;

    // internal parameter
    private final boolean isDefault;

    // traffic control parameters
    public final int trafficControlPercentage;

    // session replay
    public final boolean sessionReplayEnabled;

    // JSON object containing app configuration for this application
    public final JSONObject appConfigJson;

    /**
     * Private, so instances come only from fromJSON or createFallback.
     */
    private MobileRUMApplication(String applicationId, boolean capture, int sendInterval, MobileRUMCapturingState lifecycleCapturingMode,
            MobileRUMCapturingState crashReportCapturingMode, MobileRUMCapturingState errorReportCapturingMode, int visitTimeouts, long beaconMaxSize,
            int trafficControlPercentage, boolean isDefault, boolean sessionReplayEnabled, JSONObject appConfigJson) {
        this.applicationId = applicationId;

        this.capture = capture;
        this.sendInterval = sendInterval;

        this.lifecycleCapturingMode = lifecycleCapturingMode;
        this.crashReportCapturingMode = crashReportCapturingMode;
        this.errorReportCapturingMode = errorReportCapturingMode;

        this.visitTimeouts = visitTimeouts;

        this.beaconMaxSize = beaconMaxSize;

        this.trafficControlPercentage = trafficControlPercentage;

        this.isDefault = isDefault;

        this.sessionReplayEnabled = sessionReplayEnabled;

        this.appConfigJson = appConfigJson;

    }

    public static MobileRUMApplication fromJSON(JSONObject jsonObject, boolean isDefault) {
        // A missing id reads as the empty string, which the check below rejects, so callers of
        // fromJSON must handle a null result.
        String applicationId = jsonObject.queryString("applicationId", "");

        if (StringUtils.isNullOrEmpty(applicationId)) {
            return null;
        }

        boolean capture = jsonObject.queryBoolean("capture", MOBILE_APP_DEFAULT_CAPTURE_ALL);
        // Reads the key spelled sendIntervall, so a value under any other spelling is ignored and
        // 120 is used. intValue truncates any fractional part.
        int sendInterval = jsonObject.queryNumber("sendIntervall", MOBILE_APP_DEFAULT_SENDINTERVAL).intValue();
        int visitTimeouts = jsonObject.queryNumber("visitTimeout", MOBILE_APP_DEFAULT_VISIT_TIMEOUT).intValue();
        // longValue keeps sizes beyond the int range, unlike the int reads around it.
        long maxBeaconSize = jsonObject.queryNumber("mobileBeaconMaxSize", MOBILE_APP_DEFAULT_BEACONMAXSIZE).longValue();
        int trafficControlPercentage = jsonObject.queryNumber("trafficControlPercentage", MOBILE_APP_DEFAULT_TRAFFIC_CONTROL_PERCENTAGE).intValue();

        MobileRUMCapturingState lifecycleCapturingMode = jsonObject.queryEnum("lifecycleCapturingMode", MobileRUMCapturingState.class,
                MOBILE_APP_DEFAULT_CAPTURE_LIFECYCLE);
        MobileRUMCapturingState crashReportCapturingMode = jsonObject.queryEnum("crashReportCapturingMode", MobileRUMCapturingState.class,
                MOBILE_APP_DEFAULT_CAPTURE_CRASHES);
        MobileRUMCapturingState errorReportCapturingMode = jsonObject.queryEnum("errorReportCapturingMode", MobileRUMCapturingState.class,
                MOBILE_APP_DEFAULT_CAPTURE_ERRORS);

        // Read without an explicit fallback argument, so the result for a missing key comes from
        // queryBoolean itself.
        boolean sessionReplayEnabled = jsonObject.queryBoolean("sessionReplayEnabled");

        // When mobileAppConfigJson is absent, the static FALLBACK_JSON_OBJECT is used, so every
        // such application shares that one instance.
        JSONObject appConfigJSON = Objects.firstNonNull(jsonObject.queryJSONObject("mobileAppConfigJson"), MobileRUMConfiguration.FALLBACK_JSON_OBJECT);

        return new MobileRUMApplication(applicationId, capture, sendInterval, lifecycleCapturingMode, crashReportCapturingMode, errorReportCapturingMode,
                visitTimeouts, maxBeaconSize, trafficControlPercentage, isDefault, sessionReplayEnabled, appConfigJSON);
    }

    public static MobileRUMApplication createFallback(boolean isDefault) {
        if (UemIntrospectionHelper.isDebug()) {
            Logger.logDebug("uem mobile", "MobileRUMApplication.createFallback");
        }

        // The empty id, together with isDefault, is what isFallback tests for.
        MobileRUMApplication fallbackApp = new MobileRUMApplication("", //
                MOBILE_APP_DEFAULT_CAPTURE_ALL, //
                MOBILE_APP_DEFAULT_SENDINTERVAL, //
                MOBILE_APP_DEFAULT_CAPTURE_LIFECYCLE, //
                MOBILE_APP_DEFAULT_CAPTURE_CRASHES, //
                MOBILE_APP_DEFAULT_CAPTURE_ERRORS, //
                MOBILE_APP_DEFAULT_VISIT_TIMEOUT, //
                MOBILE_APP_DEFAULT_BEACONMAXSIZE, //
                MOBILE_APP_DEFAULT_TRAFFIC_CONTROL_PERCENTAGE, //
                isDefault, //
                MOBILE_APP_DEFAULT_SESSION_REPLAY_ENABLED, //
                MobileRUMConfiguration.FALLBACK_JSON_OBJECT);

        if (UemIntrospectionHelper.isDebug()) {
            Logger.logDebug("uem mobile", "MobileRUMApplication.createFallback");
        }

        return fallbackApp;
    }

    public final boolean isDefault() {
        return isDefault;
    }

    public final boolean isFallback() {
        // True only when the instance is flagged default and has an empty id, as with
        // createFallback(true). createFallback(false) fails this test, and fromJSON never produces
        // a fallback because it rejects empty ids.
        return isDefault() && StringUtils.isNullOrEmpty(applicationId);
    }

    public MultiThrottle getOverloadPrevention(UemConfiguration uemConfig) {
        // Looks the settings up by applicationId on every call, so a fallback instance queries
        // with the empty id.
        return uemConfig.getUemVolatileSettings().getMobileAppSettings(applicationId).getOverloadPrevention();
    }
}
