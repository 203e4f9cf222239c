package com.dynatrace.agent.introspection.cql;

/**
 * Settings for capturing bind values and limiting captured string length; starts with capture off
 * and a length of 4096.
 */
public final class CqlSensorConfig {

    /** The default value for the {@code maxStringCaptureLength} parameter. */
    static final int DEFAULT_MAX_STRING_CAPTURE_LENGTH = 4096;

    private boolean captureBindValues;
    private int maxStringCaptureLength = DEFAULT_MAX_STRING_CAPTURE_LENGTH;

    /**
     * @return indicates if bind values are captured or not
     */
    public boolean isCaptureBindValues() {
        return captureBindValues;
    }

    /**
     * Sets if bind values will be captured on execution of statement.
     *
     * @param captureBindValues
     *            {@code true} to capture bind values
     */
    public void setCaptureBindValues(boolean captureBindValues) {
        this.captureBindValues = captureBindValues;
    }

    /**
     * @return the maximum length for captured strings; all strings longer than this number of characters will be
     *         abbreviated to at most {@code maxStringCaptureLength} characters
     */
    int getMaxStringCaptureLength() {
        return maxStringCaptureLength;
    }

    /**
     * Sets the maximum length for captured strings. All strings being longer than {@code maxStringCaptureLength}
     * characters are abbreviated to at most that length.
     *
     * @param maxStringCaptureLength
     *            the length for capturing strings
     */
    void setMaxStringCaptureLength(int maxStringCaptureLength) {
        // No range check is made here; the value is stored as given.
        this.maxStringCaptureLength = maxStringCaptureLength;
    }

}
