/*
 * Pure Java implementation of AgentNativeInterface that finishAgentInitialization installs when
 * the dummy-native-calls debug flag is set. Report and log calls print to standard output, hooks
 * do nothing, and queries return fixed or locally computed values, so the agent can run without
 * the native library.
 */
package com.dynatrace.agent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class AgentNativeDummy implements AgentNativeInterface {

    AgentNativeDummy() {

    }

    public void logNative(int level, String message) {
        // The level is printed as its raw int, with no mapping to a level name.
        System.out.println("LOG(" + level + "): " + message);
    }

    public String getNativeProperty(String key) {
        // Returns null for every key, so callers see every native property as unset.
        return null;
    }

    @Override
    public void addProcessGroupTech(String type, String edition, String version) {
        // printf writes no line end itself; the chained println ends the line.
        System.out.printf("type: %s edition: %s version: %s", type, edition, version).println();
    }

    @Override
    public void reportUnhandledException(String className, String message, String stackTrace) {
        System.out.printf("className: '%s', message: '%s', stacktrace: %s", className, message, stackTrace).println();
    }

    @Override
    public void classLoaderFinalize() {
        // do nothing
    }

    @Override
    public void reportHeapDumpFinished(String errorMessage) {
        System.out.printf("reportHeapDumpFinished: message: '%s'\n", errorMessage);
    }

    @Override
    public long registerSyntheticMethod(String className, String methodName) {
        // The id is the String hash of the concatenated names, widened to long, e.g. "A" + "m"
        // gives "Am", 65*31+109 = 2124. Different name pairs can produce the same id.
        return (className + methodName).hashCode();
    }

    @Override
    public String getProcessCommandLine() {
        return "dummy process command line";
    }

    @Override
    public void reportSoftwareComponent(String componentName, int[] sourceTypes, String[] sourceNames,
                                        String codeLocation) {
        System.out.printf("reportSoftwareComponent: message: '%s' '%s' '%s' '%s'%n", componentName,
                Arrays.toString(sourceTypes), Arrays.deepToString(sourceNames), codeLocation);
    }

    @Override
    public byte[] transformAnonymousClass(ClassLoader classLoader, byte[] subClass) {
        // Returns the given bytes unchanged, so anonymous classes are never rewritten.
        return subClass;
    }

    @Override
    public void shutdownHook() {
        // do nothing
    }

    @Override
    public long getClusterTimeMillis() {
        // Uses the local system clock, and isClusterTimeAvailable reports it as available.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isClusterTimeAvailable() {
        return true;
    }

    @Override
    public boolean incrementVulnerableFunctionCallCount(long vulnerableFunctionId, long methodId) {
        return false;
    }

    @Override
    public long[] getStackTrace(int maxDepth, int skipFrames, boolean truncateTopFrames, boolean includeLineNumbers) {
        // Returns null, not an empty array, so callers receive no frames.
        return null;
    }

    @Override
    public String resolveMethodId(long methodId) {
        return "";
    }

    @Override
    public int resolveLocation(long methodId, long location) {
        // -1 for every method id and location.
        return -1;
    }

    @Override
    public Map<String, String> getEnrichmentMetadata() {
        // A new empty mutable map on every call, so callers never share one instance.
        return new HashMap<String, String>();
    }
}
