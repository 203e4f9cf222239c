/*
 * Shared empty string and zero-length byte array, usable only within this package.
 */
package com.dynatrace.agent.sdk;

public final class SdkConstants {

    private SdkConstants() {}

    static final String NO_TAG_STR = "";
    static final byte[] NO_TAG_BLOB = new byte[0];

}
