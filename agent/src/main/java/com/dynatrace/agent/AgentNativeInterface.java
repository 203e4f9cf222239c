/*
 * Contract for every call from Java into the native agent: logging, property lookup, reporting of
 * technologies, exceptions, heap dumps and software components, id and stack-trace resolution,
 * cluster time and class transformation. AgentNative implements it with JNI methods, and
 * AgentNativeDummy implements it in plain Java for runs without the native side.
 */
package com.dynatrace.agent;

import java.util.Map;

/**
 * Package-private, so only code in this package can provide or swap the implementation.
 */
interface AgentNativeInterface {

    void logNative(int level, String message);

    String getNativeProperty(String key);

    void addProcessGroupTech(String type, String edition, String version);

    void reportUnhandledException(String className, String message, String stacktrace);

    void classLoaderFinalize();

    void reportHeapDumpFinished(String errorMessage);

    long registerSyntheticMethod(String className, String methodName);

    String getProcessCommandLine();

    void reportSoftwareComponent(String componentName, int[] sourceTypes, String[] sourceNames, String codeLocation);

    byte[] transformAnonymousClass(ClassLoader classLoader, byte[] subClass);

    void shutdownHook();

    long getClusterTimeMillis();

    boolean isClusterTimeAvailable();

    boolean incrementVulnerableFunctionCallCount(long vulnerableFunctionId, long methodId);

    long[] getStackTrace(int maxDepth, int skipFrames, boolean truncateTopFrames, boolean includeLineNumbers);

    String resolveMethodId(long methodId);

    int resolveLocation(long methodId, long location);

    Map<String, String> getEnrichmentMetadata();
}
