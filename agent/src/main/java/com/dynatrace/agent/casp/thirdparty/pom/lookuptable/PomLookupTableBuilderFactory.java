/*
 * Returns a new PomLookupTable.Builder for the given jar path on each call.
 */
package com.dynatrace.agent.casp.thirdparty.pom.lookuptable;

public class PomLookupTableBuilderFactory {
    public PomLookupTable.Builder createLookupTableBuilder(String jarPath) {
        return new PomLookupTable.Builder(jarPath);
    }
}
