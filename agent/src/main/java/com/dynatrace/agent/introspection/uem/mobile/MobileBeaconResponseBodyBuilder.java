/*
 * Abstract base that collects a response body in a StringBuilder that subclasses append to, with
 * static factories for the V3 and JSON builders.
 */
package com.dynatrace.agent.introspection.uem.mobile;

public abstract class MobileBeaconResponseBodyBuilder {

    protected final StringBuilder buffer;

    protected MobileBeaconResponseBodyBuilder(String initialValue) {
        this.buffer = new StringBuilder(initialValue);
    }

    /**
     * Returns the current text without clearing the buffer, so later appends extend the same body.
     */
    public final String build() {
        return buffer.toString();
    }

    public static MobileBeaconResponseBodyBuilderV3 v3() {
        return new MobileBeaconResponseBodyBuilderV3();
    }

    public static MobileBeaconResponseBodyBuilderJson json() {
        return new MobileBeaconResponseBodyBuilderJson();
    }

}
