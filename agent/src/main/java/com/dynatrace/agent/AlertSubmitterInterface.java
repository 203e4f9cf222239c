package com.dynatrace.agent;

/**
 * Receives support, verify-error and bytecode alerts; implementations decide where they go.
 */
public interface AlertSubmitterInterface {

    /**
     * Submit an alert.
     *
     * @param alertType     Alert type.
     * @param headline      Alert headline.
     * @param errorOutput   Alert content.
     */
    void submitSupportAlert(int alertType, String headline, String errorOutput);

    void submitVerifyErrorAlert(String className, String methodName);

    void submitBytecodeRelatedAlert(String className, String message, String methodName);
}
