/*
 * Returns a fixed agent version string built into the class.
 */
package com.dynatrace.agent;

public final class Version {

    public static String getVersion() {
        return "1.277.165.20231024-150054";
    }
}
