package com.dynatrace.agent;

/**
 * All three methods are native, so the class only works where the native agent has bound them.
 */
@ReferencedByNativeAgent
public class AlertSubmitterNative implements AlertSubmitterInterface {

    /**
     * Submit an alert.
     *
     * @param alertType     Alert type.
     * @param headline      Alert headline.
     * @param errorOutput   Alert content.
     */
    @Override
    public native void submitSupportAlert(int alertType, String headline, String errorOutput);

    @Override
    public native void submitVerifyErrorAlert(String className, String methodName);

    @Override
    public native void submitBytecodeRelatedAlert(String className, String message, String methodName);
}
