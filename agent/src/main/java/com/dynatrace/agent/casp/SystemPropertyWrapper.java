package com.dynatrace.agent.casp;

public class SystemPropertyWrapper {

    /**
     * Wrapper so property lookups can be replaced in tests.
     */
    public String getProperty(String propertyKey) {
        return System.getProperty(propertyKey);
    }
}
