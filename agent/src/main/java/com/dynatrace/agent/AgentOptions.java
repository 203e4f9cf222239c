/*
 * Holds agent-wide tunables as public static mutable fields, each starting at the default written
 * beside it, and any agent code reads or changes them directly. The private constructor keeps the
 * class from being instantiated, so these fields are its whole state. initStaticAccessors hands
 * the class object to ReflectiveFieldWiring, which works on it reflectively; the shown code does
 * not fix when that call must happen or what it writes. Numeric options are longs holding counts,
 * limits, intervals and durations, a few options are strings, and most booleans start false.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.config.wiring.ReflectiveFieldWiring;

/**
 * Global agent options.
 */
public class AgentOptions {
    private AgentOptions() {}

    /**
     * Reflection is applied to AgentOptions.class itself, so renaming, retyping or removing one of
     * these public static fields changes what that wiring finds.
     */
    public static void initStaticAccessors() {
        ReflectiveFieldWiring.initStaticAccessors(AgentOptions.class);
    }

    /**
     * MBean timing group: 900 is the regular update interval, 60 the interval after a change, and
     * the startup duration 300 and during-startup interval 60 are separate settings that can be
     * tuned independently.
     */
    public static long optionMBeanUpdateIntervalOnChangeJava = 60L;
    public static long optionMBeanUpdateIntervalJava = 900L;
    public static long optionMBeanStartupDurationJava = 300L;
    public static long optionMBeanUpdateIntervalDuringStartupJava = 60L;
    public static long optionMaxTaggingDepthThreadingJava = 20L;
    public static long optionMaxTaggingDepthAkkaJava = 20L;
    public static long optionMaxBufferedLinksAkkaJava = 10000L;
    public static boolean optionDisableJvmMetricsJava = false;
    public static long optionDelayJvmMetricsJava = 60L;
    /**
     * Min/max pair for the JMX metrics delay, defaulting to 30 and 120; changing one without the
     * other can leave the minimum above the maximum.
     */
    public static long optionDelayJmxMetricsMinJava = 30L;
    public static long optionDelayJmxMetricsMaxJava = 120L;
    public static boolean optionOnlyOneReceiveEntryPointJava = false;

    public static boolean optionEnableThreadContentionMonitoringJava = false;
    public static boolean optionEnableThreadAllocatedMemoryMonitoringJava = false;
    public static boolean optionDisableInternalThreadCpuTimesMonitoringJava = false;
    /**
     * Both every-Nth capture options start at 1, the smallest positive divisor.
     */
    public static long optionCaptureMetricsEveryNthTimeJava = 1L;
    public static long optionCaptureJvmMetricsEveryNthTimeJava = 1L;
    
    public static boolean optionDisableAsyncHttpPurePathEntryPointsJava = false;
    public static String optionTaggedDeamonThreadsJava = "";
    public static boolean optionEnableThreadAllocatedMemoryOnNodeJava = false;
    
    public static boolean optionDisableCustomServiceWhitelistJava = false;
    public static long optionMaxServiceCallAttributesPerSubPathJava = 1000L;

    public static boolean optionEnableNettyProxyModeJava = false;
    public static boolean optionEnableDetailsForLocalAkkaMessagesJava = false;
    
    public static long  optionMaxDimensionsPerJmxMetricJava = 2000L;
    public static long  optionMaxMetricsPerPluginJava = 5000L;

    public static boolean optionDisableVerifyErrorSupportAlertJava = false;
    public static boolean optionDisableClassCastExceptionSupportAlertJava = false;
    /**
     * Starts true, as do the FlawFinder statistics-on-shutdown, FlawFinder callsite tracking and
     * JBoss VFS software component options further down.
     */
    public static boolean optionEnableIndividualIntrospectionCallMetricsLogging = true;

    public static boolean optionDisablePmiContextClassLoaderFixJava = false;

    public static long optionGRPCMaxNrCallbackNodesAllowedJava = 10L;
    public static long optionGRPCMaxTimeoutMillisCallbackNodesAllowedJava = 2000L;

    public static String optionSoftwareComponentExtractionExcludedPackagesJava = "";
    public static long optionSoftwareComponentExtractionMaximumNumberOfSupportAlertsJava = 5L;
    public static long optionAttackDetectionMaximumNumberOfSupportAlertsJava = 5L;

    public static boolean optionLateStackTraceSamplingModuleShutdownJava = false;

    public static boolean optionDisableJmxMetricProfilingJava = false;
    /**
     * JMX profiling limits: 1000 ms of CPU time and 5000 ms of duration per metric, 5 allowed
     * performance violations and 100 profiled iterations; they sit beside the switch that disables
     * JMX metric profiling.
     */
    public static long optionMaxCpuTimeMillisPerJmxMetricJava = 1000L;
    public static long optionNumAllowedMetricPerformanceViolationsJava = 5L;
    public static long optionMaxDurationMillisPerJmxMetricJava = 5000L;
    public static long optionMaxProfiledJmxIterationsJava = 100L;

    public static boolean optionCaptureStackTraceForEverySpanJava = false;
    public static boolean optionIgnoreFollowsFromSpanReferencesJava = false;
    /**
     * No initializer, so as a static boolean this starts false, the same as the options set to
     * false explicitly.
     */
    public static boolean optionCallGetInternalThreadCpuTimeOn11Java;
    public static boolean optionDisableSpanTaggingWithXDynatraceJava = false;
    public static boolean optionDisableSpanTaggingWithTraceContextJava = false;
    public static boolean optionDontAddW3CBaggagePropagatorJava = false;
    public static boolean optionDisableOpenTracing031IntrospectionJava = false;

    /**
     * The int literal 100 is widened to long on assignment.
     */
    public static long optionMaxNumRangesPerTaintInfoJava = 100;

    public static boolean optionFlawFinderDisableTrackCountPerArrayLengthJava = false;

    public static boolean optionDisableOpenTracingPurePathRepresentingSpanJava = false;

    public static long optionFlawFinderSinkStackFramesJava = 32L;

    public static boolean optionFlawFinderStatisticsLogOnShutdownJava = true;
    /**
     * 5L * 1024 * 1024 = 5,242,880; the L suffix makes the whole product long.
     */
    public static long optionFlawFinderStatisticsStringLimitJava = 5L * 1024 * 1024;
    public static boolean optionCaptureStatisticsForFlawFinderNative = false;

    public static long optionFlawFinderStatisticsStackFramesJava = 12L;
    public static long optionFlawFinderStatisticsStackTraceRateJava = 64L;

    public static boolean optionDisableOpenTelemetryPurePathRepresentingSpanJava = false;

    public static boolean optionKafkaStreamsStartRootPathsJava = false;
    /**
     * Starts null rather than as a string value, so code reading it has to handle null.
     */
    public static String optionKafkaTopicExcludesJava = null;

    public static boolean optionEnableFlawFinderTrackingCallsiteNative = true;

    public static long optionReactorMaxOnNextCallbacksJava = 100L;
    /**
     * 10 * 60_000L = 600,000, which is ten minutes when read as milliseconds as the name says.
     */
    public static long optionReactorOnNextTimeoutMillisJava = 10 * 60_000L;
    public static long optionMaxNumReportedVerifyErrorsJava = 10L;
    public static boolean optionDisableFlawFinderHttpHeaderExtraction = false;
    public static boolean optionEnableFlawFinderHttpParameterExtraction = false;
    public static boolean optionDisableOpenTelemetryAddSpanEventJava = false;
    public static boolean optionDisableCloudEventsJava = false;
    public static boolean optionDisableCloudEventBodyCapturingJava = false;
    public static boolean optionEnableResponseTaggingJava = false;
    public static long optionMaxNumConcurrentCloudEventBuildersJava = 10000L;

    public static String optionFlawFinderLogTrackingOfInput = "dynatraceTaintDebugString";

    public static boolean optionDisableFlawFinderHttpRequestFieldJava = false;
    public static boolean optionIncludeFlawFinderSourcesInAppserverInternalJava = false;
    public static boolean optionEnableResourceAttributesJava = false;

    public static boolean optionEnableCXFNamespaceFromPackageNameJava = false;
    public static boolean optionDisableSoftwareComponentDetectionRelativeUriJava = false;

    public static boolean optionEnableJBossVfsFileSoftwareComponentExtractionJava = true;

    /**
     * 10 * 1000 is evaluated as int (10,000) and then widened to long; the product is far from int
     * overflow.
     */
    public static long optionMaxBeansPerSubscriptionJava = 10 * 1000;

    public static boolean  optionEnableJfrMetricsJava = false;
    public static boolean  optionEnableJfrObjectCountMetricsJava = false;

    /**
     * 10 * 1000L = 10,000, evaluated in long arithmetic.
     */
    public static long  optionJfrInternalUpdatePeriodJava = 10 * 1000L;
    public static long  optionJfrMinDurationMillisJava = 1L;
    public static boolean optionEnableStackTracesForImpreciseTrackingInFlawFinder = false;
    public static boolean optionFlawFinderUseManagedSQLAttackDetectorFallbackJava = false;
    public static boolean optionDisableW3CTracingHeadersHandlingJava = false;

    public static boolean optionDisableOpenTelemetrySideBySideSupportJava = false;
    public static boolean optionDisableTextMapPropagatorW3CTraceContextMergingJava = false;
    public static boolean optionRemoveW3CTraceContextPropagatorJava = false;

    public static boolean optionDisableSpanNodeSuppressionJava = false;
    public static boolean optionDisableJmxExtensionSelfMonitoringMetricsJava = false;

    public static boolean optionEnableNettyUemAttachmentsJava = false;
    public static boolean optionSortMintMetricsJava = false;
    public static boolean optionEnableMetricMetadataEnrichmentJava = false;
    public static boolean optionDisableAsyncDatastax4TracingJava = false;

    public static boolean optionEnableCompletableFutureInstrumentationJava = false;
    public static boolean optionEnableGlobalCompletableFutureTracingJava = false;
    public static boolean optionEnableRedisCompletableFutureTracingJava = false;
    public static boolean optionEnableDatastaxCompletableFutureTracingJava = false;
    public static long optionMaxTracedForkJoinTasksJava = 50L;
    public static boolean optionMissingJmxAttributeIsErrorJava = false;

    public static boolean optionDisableHttpRouteCapturing = false;

    public static boolean optionDisableJakartaJmsIntrospectionNative = false;
}
