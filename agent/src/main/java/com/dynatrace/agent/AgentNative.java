/*
 * JNI-bound implementation of AgentNativeInterface: every method is declared native, so each call
 * goes straight into the native library, and the class holds no Java logic or state of its own. It
 * is package-private, and an instance is created only inside this package.
 */
package com.dynatrace.agent;

import java.util.Map;

/**
 * Every override has no Java body, so calling any of them fails with UnsatisfiedLinkError unless
 * the native library has registered that method.
 */
@ReferencedByNativeAgent
final class AgentNative implements AgentNativeInterface {

    AgentNative() {

    }

    @Override
    public native void logNative(int level, String message);

    @Override
    public native String getNativeProperty(String key);

    @Override
    public native void addProcessGroupTech(String type, String edition, String version);

    @Override
    public native void reportUnhandledException(String className, String message, String stackTrace);

    @Override
    public native void reportHeapDumpFinished(String errorMessage);

    @Override
    public native long registerSyntheticMethod(String className, String methodName);

    @Override
    public native String getProcessCommandLine();

    @Override
    public native void classLoaderFinalize();

    @Override
    public native void reportSoftwareComponent(String componentName, int[] sourceTypes, String[] sourceNames, String codeLocation);

    @Override
    public native byte[] transformAnonymousClass(ClassLoader classLoader, byte[] subClass);

    @Override
    public native void shutdownHook();

    @Override
    public native long getClusterTimeMillis();

    @Override
    public native boolean isClusterTimeAvailable();

    @Override
    public native boolean incrementVulnerableFunctionCallCount(long vulnerableFunctionId, long methodId);

    @Override
    public native long[] getStackTrace(int maxDepth, int skipFrames, boolean truncateTopFrames, boolean includeLineNumbers);

    @Override
    public native String resolveMethodId(long methodId);

    @Override
    public native int resolveLocation(long methodId, long location);

    @Override
    public native Map<String, String> getEnrichmentMetadata();
}
