/*
 * Names the JSON keys of the mobile RUM configuration and defines two enums for its values. The
 * root keys are the ones MobileRUMConfiguration.fromJSON reads. The remaining keys describe a
 * single application and its agent-side settings. Implementing classes can use the keys without
 * qualification.
 */
package com.dynatrace.agent.introspection.uem.mobile;

public interface MobileRUMSerializationConstants {
    static enum StringMatch {
        STARTS, CONTAINS, ENDS, EQUALS
    }

    /**
     * Capturing modes, each carrying a fixed int code read through value(); OFF is the only mode
     * with code 0.
     */
    static enum MobileRUMCapturingState {
        // trying to capture
        ON(0x1),

        // trying to capture if WiFi is available
        ON_IF_WIFI(0x2),

        // will not capture under any circumstances
        OFF(0x0);

        private final int val;

        MobileRUMCapturingState(int val) {
            this.val = val;
        }

        public int value() {
            return val;
        }
    }

    /* root config ============================================================================================== */
    String REVISION = "revision";
    String RUM_LICENSE_AVAILABLE = "isRUMEnabledByLicense";
    /**
     * Key of the applications array in the root object; each element is parsed as one application
     * configuration.
     */
    String APPS = "mobileRUMConfigs";

    String GLOBAL_CONFIG = "globalConfig";

    /**
     * Key of the object parsed as the default application, which is returned for ids that have no
     * explicit entry.
     */
    String DEFAULT_APPLICATION = "defaultApplication";

    /* single app config ======================================================================================== */
    String APP_CAPTURE_ALL = "capture";
    String APP_VISIT_TIMEOUT_ALL = "visitTimeout";
    String APP_APPLICATION_ID_ALL = "applicationId";
    String APP_MAX_MOBILE_CRASHES_PER_MIN_ALL = "maxMobileCrashesSentPerMinute";
    String APP_TRAFFIC_CONTROL_PERCENTAGE = "trafficControlPercentage";
    String APP_MULTIPLICITY = "multiplicity";

    /* single app agent config ================================================================================== */
    String MOBILE_APP_CONFIG_JSON = "mobileAppConfigJson";

    String APP_MOBILE_BEACON_MAX_SIZE = "mobileBeaconMaxSize";

    /**
     * Key text must match the server's spelling exactly, including the doubled letter.
     */
    String APP_SENDINTERVAL_AGENT = "sendIntervall"; // (sic)
    String APP_CAPTURE_LIFECYCLE_AGENT = "lifecycleCapturingMode";
    String APP_REPORT_CRASHES_AGENT = "crashReportCapturingMode";
    String APP_REPORT_ERRORS_AGENT = "errorReportCapturingMode";
    String APP_SESSION_REPLAY_ENABLED_BY_LICENSE = "sessionReplayEnabled";
    String APP_IP_MASKING = "ipMasking";
}
