package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.sources.HttpRequestAccessor;

import java.util.List;

/**
 * Bridges a ProtoSink to the native detector by building a native object tree of sink, arguments,
 * ranges and sources, one level at a time through JNI.
 */
public class FlawFinderNative {

    private FlawFinderNative() {
        // prevents instantiation
    }

    public static native byte[] createBytecodeForStringConcatFactory(long timestamp, Class<?> stringConcatClass, Object obj, String format, Object... argumentValues);
    public static native Class<?> defineStringConcatFactoryClass(long timestamp, Class<?> stringConcatClass, ClassLoader classLoader, Object obj, String format, Object... argumentValues);

    /**
     * The native calls go through this wrapper so that a replacement instance in the public static
     * field can intercept them.
     */
    public static class FlawFinderNativeWrapper {

        private FlawFinderNativeWrapper() {
            // prevents instantiation
        }

        long createSink(int sinkType, long[] stackFrames) {
            return FlawFinderNative.createSink(sinkType, stackFrames);
        }

        void releaseSink(long sinkPtr) {
            FlawFinderNative.releaseSink(sinkPtr);
        }

        public boolean processPossibleFlawImpl(ProtoSink sink, boolean useNativeAttackDetection) {
            return FlawFinderNative.processPossibleFlawImpl(sink, useNativeAttackDetection);
        }
    }

    /**
     * Not final, so it can be replaced; every native sink creation and release goes through it.
     */
    public static FlawFinderNativeWrapper flawFinderNativeWrapper = new FlawFinderNativeWrapper();

    /**
     * The method processes a possible security flaw by creating a native sink object,
     * setting its sink type, SQL sink properties (if applicable), and sink arguments.
     * After setting all the sink properties, the method calls the native function
     * processPossibleFlaw to process the possible flaw.
     * <p>
     * If the ProtoSink or any of its required properties are null, the method logs a warning and returns false.
     * If any exception occurs during the processing, it is logged and submitted and false is returned.
     *
     * @param sink the ProtoSink object containing the sink properties and arguments
     * @param useNativeAttackDetection whether the native attack detection is used
     * @return true if an attack was detected, false otherwise
     */
    public static boolean processPossibleFlaw(ProtoSink sink, boolean useNativeAttackDetection) {
        return flawFinderNativeWrapper.processPossibleFlawImpl(sink, useNativeAttackDetection);
    }

    /**
     * The method processes a possible security flaw by creating a native sink object,
     * setting its sink type, SQL sink properties (if applicable), and sink arguments.
     * After setting all the sink properties, the method calls the native function
     * processPossibleFlaw to process the possible flaw.
     * <p>
     * If the ProtoSink or any of its required properties are null, the method logs a warning and returns false.
     * If any exception occurs during the processing, it is logged and submitted and false is returned.
     *
     * @param sink the ProtoSink object containing the sink properties and arguments
     * @param useNativeAttackDetection whether the native attack detection is used
     * @return true if an attack was detected, false otherwise
     */
    private static boolean processPossibleFlawImpl(ProtoSink sink, boolean useNativeAttackDetection) {
        // Checked before createSink so nothing native is allocated for an incomplete sink.
        if (sink == null || sink.getType() == null || sink.getStackTrace() == null || sink.getStackTrace().getFrames() == null) {
            FlawFinderSensor.get().logThrottledWarning("processPossibleFlaw called with incomplete Sink");
            return false;
        }

        // From here on the native sink must be released; the finally block does so on every path,
        // including exceptions.
        long sinkPtr = flawFinderNativeWrapper.createSink(sink.getType().getNumericValue(), sink.getStackTrace().getFrames());
        try {
            // A zero pointer throws, goes through the catch block, and ends in returning false,
            // which never blocks.
            checkPtr(sinkPtr, "Could not create Sink");
            if (sink.getSqlSinkProperties() != null) {
                setSqlSinkProperties(sinkPtr, sink.getSqlSinkProperties().getDatabaseName());
            }

            // Argument and range pointers point into the sink and are not released one by one;
            // they are only valid until releaseSink.
            for (ProtoSinkArgument argument : sink.getArguments()) {
                long argumentPtr = addSinkArgument(sinkPtr, argument.getName(), argument.getTaintedString());
                checkPtr(argumentPtr, "Could not create SinkArgument");
                setRanges(argumentPtr, argument.getRanges());
            }
            return processPossibleFlaw(sinkPtr, useNativeAttackDetection);
        } catch (Exception e) {
            // Any failure while building or processing is reported and the call is not blocked.
            FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(FlawFinderNative.class, "Processing of possible flaw failed", e);
        } finally {
            // Guards against releasing a sink that was never created (pointer 0).
            if (sinkPtr != 0) {
                flawFinderNativeWrapper.releaseSink(sinkPtr);
            }
        }
        return false;
    }

    private static void setRanges(long argumentPtr, List<ProtoSinkArgumentRange> ranges) {
        for (ProtoSinkArgumentRange range : ranges) {
            // Native code takes a start and a length; an empty or reversed range is skipped with a
            // warning rather than failing the whole sink.
            int length = range.getEnd() - range.getStart();
            if (length <= 0) {
                FlawFinderSensor.get().logThrottledWarning("Range with length <= 0 found, skipped.");
                continue;
            }
            long rangePtr = addSinkArgumentRange(
                    argumentPtr, range.getStart(), length, range.isPrecise(), range.isMalicious(), range.isVulnerable());
            checkPtr(rangePtr, "Could not create ArgumentRange");
            ProtoSource source = range.getSource();
            // The source is dereferenced without a null check, so every range must have a source;
            // a null source ends up in the catch block of processPossibleFlawImpl.
            long sourcePtr = setSource(rangePtr, source.getType().getNumericValue(), source.getRequestId(), source.getPayload(), source.getMethodId());
            checkPtr(sourcePtr, "Could not create Source");
            if (source instanceof ProtoHttpSource) {
                setHttpProperties(sourcePtr, (ProtoHttpSource)source);
            }
        }
    }

    private static void setHttpProperties(long sourcePtr, ProtoHttpSource source) {
        // Parameters are reported as truncated whenever HTTP parameter extraction is turned off.
        boolean truncatedParameter = !AgentOptions.optionEnableFlawFinderHttpParameterExtraction;
        // The sensitive flag is always passed as false.
        long httpPropertiesPtr = setHttpProperties(sourcePtr, source.getKey(), source.getHttpPath(), source.getClientIp(), source.getRemoteAddr(), source.getMethod(), false, truncatedParameter);
        checkPtr(httpPropertiesPtr, "Could not set HttpProperties");
        for (HttpRequestAccessor.KeyValue entry : source.getHttpHeaders()) {
            addHttpHeader(httpPropertiesPtr, entry.getKey(), entry.getValue());
        }
        for (HttpRequestAccessor.KeyValue entry : source.getHttpParameters()) {
            addHttpParameter(httpPropertiesPtr, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Checks whether the given pointer is not zero. If it is zero, the method throws a NullPointerException.
     *
     * @param ptr the pointer to check
     * @param info the exception message
     */
    private static void checkPtr(long ptr, String info) {
        // The NullPointerException is meant to be caught by processPossibleFlawImpl so the failure
        // is reported.
        if (ptr == 0) {
            throw new NullPointerException(info);
        }
    }

    /**
     * Calls the JNI function to allocate native memory for the sink object with the specified type.
     *
     * @param sinkType The type of the sink to use.
     * @param frames The stack trace frames.
     * @return A pointer to the native sink object for reference in other functions, or 0 if it could not be created.
     */
    private static native long createSink(int sinkType, long[] frames);

    /**
     * Calls the JNI function to release the native memory of the sink object.
     *
     * @param sink The pointer to the native sink object.
     */
    private static native void releaseSink(long sink);

    /**
     * Calls the JNI function to process the given sink
     * @param sink The sink to resolve
     * @return true if an attack was detected, false otherwise
     */
    private static native boolean processPossibleFlaw(long sink, boolean useNativeAttackDetection);

    /**
     * Calls the JNI function to set the database name of an SQL sink.
     *
     * @param sink The pointer to the native sink object.
     * @param databaseName the SQL database name
     */
    private static native void setSqlSinkProperties(long sink, String databaseName);

    /**
     * Sets an argument for the sink object by calling the JNI function.
     *
     * @param sink The pointer to the native sink object.
     * @param name The name of the argument.
     * @param taintedString The tainted string representing the argument value.
     * @return A pointer to the native SinkArgument object used to set the ranges for the argument.
     */
    private static native long addSinkArgument(long sink, String name, String taintedString);

    /**
     * Adds a range to the argument's range list by calling the JNI function.
     * The range is where the argument is derived from a source.
     *
     * @param argument The pointer to the native SinkArgument object.
     * @param start The start index of the range.
     * @param length The length of the range.
     * @param malicious True if the range is malicious, otherwise false.
     * @return A pointer to the native ArgumentRange object used for adding the source to the range.
     */
    private static native long addSinkArgumentRange(long argument, int start, int length, boolean precise, boolean malicious, boolean vulnerable);

    /**
     * Sets the source of a range by calling the JNI function.
     * The range is where the argument is derived from the source.
     *
     * @param range The pointer to the native ArgumentRange object.
     * @param type The type of the source.
     * @param requestId The ID of the request.
     * @param payload The payload of the source.
     * @param methodId the ID of the method that created this source.
     * @return A pointer to the native Source object.
     */
    private static native long setSource(long range, int type, long requestId, String payload, long methodId);

    /**
     * Populates a Source with HTTP properties by calling the JNI function.
     *
     * @param source The pointer to the native Source object.
     * @param key The key.
     * @param httpPath The HTTP path.
     * @param clientIp The client IP address.
     * @param remoteAddr The remote address.
     * @param method The HTTP method.
     * @param isSensitive True if the source is sensitive, otherwise false.
     * @param isTruncated True if the parameter is truncated, otherwise false.
     * @return A pointer to the native HTTP properties object used for setting more details.
     */
    private static native long setHttpProperties(
            long source,
            String key,
            String httpPath,
            String clientIp,
            String remoteAddr,
            String method,
            boolean isSensitive,
            boolean isTruncated);


    /**
     * Adds an HTTP header by calling the JNI function.
     *
     * @param httpProperties The pointer to the native HTTP properties object.
     * @param key The key of the header.
     * @param value The value of the header.
     */
    private static native void addHttpHeader(long httpProperties, String key, String value);

    /**
     * Adds an HTTP parameter by calling the JNI function.
     *
     * @param httpProperties The pointer to the native HTTP properties object.
     * @param key The key of the parameter.
     * @param value The value of the parameter.
     */
    private static native void addHttpParameter(long httpProperties, String key, String value);

}
