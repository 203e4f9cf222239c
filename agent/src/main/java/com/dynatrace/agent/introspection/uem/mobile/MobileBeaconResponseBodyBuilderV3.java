/*
 * Builds a V3 beacon response as key=value pairs joined by '&', using the short keys from the
 * constants interface. Every typed setter funnels into the public append(String, String), which
 * drops a pair whose key or value is null or empty. Setters return this for chaining, and the
 * order of calls fixes the order of pairs. Calling a setter twice appends the key a second time
 * rather than replacing it.
 */
package com.dynatrace.agent.introspection.uem.mobile;

import com.dynatrace.agent.introspection.uem.mobile.MobileRUMSerializationConstants.MobileRUMCapturingState;
import com.dynatrace.agent.util.StringUtils;

public class MobileBeaconResponseBodyBuilderV3 extends MobileBeaconResponseBodyBuilder implements MobileBeaconResponseBodyV3Constants {

    /**
     * Package-private, so instances come from MobileBeaconResponseBodyBuilder.v3(), starting with
     * an empty buffer.
     */
    MobileBeaconResponseBodyBuilderV3() {
        super("");
    }

    public MobileBeaconResponseBodyBuilderV3 append(String key, String value) {
        if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value)) {
            // The separator goes only between pairs: type("m") then capture(true) yields
            // type=m&cp=1 with no leading '&'.
            if (buffer.length() > 0) {
                buffer.append(AMP);
            }
            buffer.append(key).append(EQ).append(value);
        }
        return this;
    }

    public MobileBeaconResponseBodyBuilderV3 type(String type) {
        return append(RESPONSE_KEY_TYPE, type);
    }

    public MobileBeaconResponseBodyBuilderV3 capture(boolean capture) {
        // The boolean is sent as 1 or 0, so capture(false) still writes cp=0 rather than being
        // omitted.
        return append(RESPONSE_KEY_CAPTURE, capture ? "1" : "0");
    }

    private MobileBeaconResponseBodyBuilderV3 append(String key, MobileRUMCapturingState state) {
        // A null state adds no pair at all instead of writing an empty or placeholder value.
        if (state == null) {
            return this;
        }
        // Writes the text form of the state's value() under the given key.
        return append(key, String.valueOf(state.value()));
    }

    public MobileBeaconResponseBodyBuilderV3 lifecycle(MobileRUMCapturingState state) {
        return append(RESPONSE_KEY_CAPTURE_LIFECYCLE, state);
    }

    public MobileBeaconResponseBodyBuilderV3 crashReporting(MobileRUMCapturingState state) {
        return append(RESPONSE_KEY_CRASH_REPORTING, state);
    }

    public MobileBeaconResponseBodyBuilderV3 errorReporting(MobileRUMCapturingState state) {
        return append(RESPONSE_KEY_ERROR_REPORTING, state);
    }

    /**
     * The numeric overloads only convert to text, and since the keys are non-empty constants the
     * pair is always written: sendInterval(120) adds si=120.
     */
    private MobileBeaconResponseBodyBuilderV3 append(String key, int value) {
        return append(key, String.valueOf(value));
    }

    private MobileBeaconResponseBodyBuilderV3 append(String key, long value) {
        return append(key, String.valueOf(value));
    }

    public MobileBeaconResponseBodyBuilderV3 sendInterval(int sendInterval) {
        return append(RESPONSE_KEY_SEND_INTERVAL, sendInterval);
    }

    /**
     * A null or empty beacon page is left out of the body entirely.
     */
    public MobileBeaconResponseBodyBuilderV3 beaconPage(String beaconPage) {
        return append(RESPONSE_KEY_BEACON_NAME, beaconPage);
    }

    public MobileBeaconResponseBodyBuilderV3 bodyLimit(long bodyLimit) {
        return append(RESPONSE_KEY_BODY_LIMIT, bodyLimit);
    }

    public MobileBeaconResponseBodyBuilderV3 trafficControl(int trafficControl) {
        return append(RESPONSE_KEY_TRAFFIC_CONTROL, trafficControl);
    }

    public MobileBeaconResponseBodyBuilderV3 multiplicity(int multiplicity) {
        return append(RESPONSE_KEY_MULTIPLICITY, multiplicity);
    }

    public MobileBeaconResponseBodyBuilderV3 serverId(int serverId) {
        return append(RESPONSE_KEY_SERVERID, serverId);
    }

    public MobileBeaconResponseBodyBuilderV3 sessionTimeout(int sessionTimeout) {
        return append(RESPONSE_KEY_SESSION_TIMEOUT, sessionTimeout);
    }
}
