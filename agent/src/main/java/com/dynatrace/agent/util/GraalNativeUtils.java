/*
 * Reports whether the system property com.oracle.graalvm.isaot is "true", read once when the class
 * initializes.
 */
package com.dynatrace.agent.util;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

@GraalNativeInitializeAtBuildTime
public class GraalNativeUtils {
    private static final boolean IS_GRAAL_NATIVE = Boolean.getBoolean("com.oracle.graalvm.isaot");

    public static boolean isGraalNative() {
        return IS_GRAAL_NATIVE;
    }
}
