/*
 * Holds debug switches and a few numeric settings as public static fields; initStaticAccessors
 * passes the class to ReflectiveFieldWiring. Fields default to false or 0 unless they have an
 * initializer. The class cannot be instantiated, so all state is static and shared per class
 * loader. Field initializers run in textual order during class initialization, which completes
 * before initStaticAccessors executes, so the explicit defaults are already in place when the
 * wiring sees the fields.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.config.wiring.ReflectiveFieldWiring;

/**
 * Debug flags, wired by reflection through {@link ReflectiveFieldWiring}.
 */
public final class DebugFlags {

	/**
	 * No flag in this block has an initializer, so each starts false until changed.
	 */
	public static boolean debugSystemPropertiesJava;
	public static boolean debugAgentCoreJava;
	public static boolean debugIncludeCallerInMethodCallTracingJava;
	public static boolean debugIncludeStackTraceInMethodCallTracingJava;
	public static boolean debugAlwaysLogStackTracesJava;
	public static boolean debugDisableOrbInterceptorJava;
	public static boolean debugEnableDummyNativeCallsJava;
	public static boolean debugMetricsJava;
	public static boolean debugMetricsVerboseJava;
	public static boolean debugMetricsProfilingJava;
	public static boolean debugMetricsTimingJava;
	public static boolean debugPmiJava;
	public static boolean debugPmiVerboseJava;
	public static boolean debugDisablePmiJava;
	public static boolean debugDisableAutomaticAmxStartupJava;
	public static boolean debugMintMetricsJava;
	public static boolean debugCheckSensorsAndTagJava;

	/**
	 * Second block of flags, again without initializers and therefore false by default.
	 */
	public static boolean debugIntrospectionJava;
	public static boolean debugCustomServiceIntrospectionJava;
	public static boolean debugServiceCallAttributeIntrospectionJava;
	public static boolean debugDisableCollectRootCauseExceptionsOnMethodExceptionJava;
	public static boolean debugServletIntrospectionJava;
	public static boolean debugNettyIntrospectionJava;
	public static boolean debugNettyIntrospectionVerboseJava;
	public static boolean debugHttpTaggingJava;
	public static boolean debugWebserviceIntrospectionJava;
	public static boolean debugJDBCIntrospectionJava;
	public static boolean debugJdbcPropagationJava;
	public static boolean debugJdbcAttachmentsJava;
	public static boolean debugJdbcRowCountJava;
	public static boolean debugJdbcEntryPointTrackingJava;
	public static boolean debugMongoDbIntrospectionJava;
	public static boolean debugMongoDbEventIntrospectionJava;
	public static boolean debugExceptionIntrospectionJava;
	public static boolean debugLogIntrospectionJava;
	public static boolean debugRMIIntrospectionJava;
	public static boolean debugJMSIntrospectionJava;
	public static boolean debugJMSIntrospectionVerboseJava;
	public static boolean debugMqSeriesIntrospectionJava;
	public static boolean debugAmqpIntrospectionJava;
	public static boolean debugThriftIntrospectionJava;
	public static boolean debugUemIntrospectionJava;
	public static boolean debugUemIntrospectionVerboseJava;
	public static boolean debugThreadingIntrospectionJava;
	public static boolean debugThreadingIntrospectionVerboseJava;
	public static boolean debugSensorConfigJava;
	public static boolean debugUemUseZeroOffsetOutputJava;
	public static boolean debugCTGIntrospectionJava; // NOSONAR
	public static boolean debugCqlIntrospectionJava;
	public static boolean debugCaptureJmxRmiCallsJava;
	public static boolean debugDisableAsyncServletTracingJava;
	public static boolean debugRabbitMqDontTrackDeclaredQueuesJava;
	public static boolean debugDisableJspPageContextTracingJava;
	public static boolean debugAkkaIntrospectionJava;
	public static boolean debugUemUseFilterForInstrumentationJava;
	public static boolean debugAmqpReceiveEntrypointIntrospectionJava;
	public static boolean debugJmsReceiveEntrypointIntrospectionJava;
	public static boolean debugMqSeriesReceiveEntrypointIntrospectionJava;
	public static boolean debugRedisIntrospectionJava;
	public static boolean debugTibcoIntrospectionJava;
	public static boolean debugFlawFinderIntrospectionJava;
	public static boolean debugMbIntrospectionJava;
	public static boolean debugEnableJmsTaggingJava;
	public static boolean debugEnableAmqpTaggingJava;
	public static boolean debugEnableMqSeriesTaggingJava;
	public static boolean debugOneAgentSdkJava;
	public static boolean debugForceExceptionBasedReflectorJava;
	public static boolean debugForceMemberIteratingReflectorJava;
	public static boolean debugDisableReflectionCacheJava;
	public static boolean debugSendStackTracesAsListJava;
	public static boolean debugAlwaysCaptureIncomingHttpTagJava;
	public static boolean debugDisableGarbageCollectionBackgroundCpuTimeCapturingJava;
	public static boolean debugJdbcEnableIcdStatsAndLoggingJava;
	public static boolean debugDisableStringHashCacheJava;
	public static boolean debugJdbcDisableFetchSizeJava;
	public static boolean debugJdbcLogFetchSizeJava;
	public static boolean debugJdbcDisableFastRowCountJava;
	public static boolean debugJdbcFastRowCountJava;
	public static boolean debugDisableMemoryDumpJava;
	public static boolean debugUemLinkageErrorJava;
	public static boolean debugDisableThreadNameReportingJava;
	public static boolean debugEnableJettyJmxEmbeddedJava;
	public static boolean debugDisableJmxMinWaitTimeJava;
	public static boolean debugDisablePmiMinWaitTimeJava;
	public static boolean debugEnableInstantJmxAccessJava;
	public static boolean debugEnableInstantJmxCapturingJava;
	public static boolean debugEnableActiveMqWait4BrokerInfoJava;
	public static boolean debugEnableTomcatSendfileSupportJava;
	public static boolean debugAddStacktraceAttachmentToEveryNodeJava;
	public static boolean debugTibcoWSUsePortTypeNameJava;
	public static boolean debugImsSoapGatewayTaggingIntrospectionJava;
	public static boolean debugAWSLambdaIntrospectionJava;
	public static boolean debugForceMBeanUpdatesJava;
	public static boolean debugDisableMBeanUpdatesJava;
	public static boolean debugHtmlInjectionRecompressionJava;
	public static boolean debugUemInjectionHeaderSetOnlyIfInjectedJava;
	public static boolean debugKafkaIntrospectionJava;
	public static boolean debugKafkaReceiveEntryPointIntrospectionJava;
	public static boolean debugKafkaIntrospectionVerboseJava;
	public static boolean debugDisableSubPathSamplingKafkaJava;
	public static boolean debugPrintJvmArgumentsJava;
	public static boolean debugDisableWebMethodsJmsJava;
	public static boolean debugEnableIntrospectionProfilingJava;
	public static boolean debugAgentMeasurementsJava;
	/**
	 * Unlike its neighbours this is a long rather than a boolean; with no initializer it starts at
	 * 0.
	 */
	public static long debugSpecificAgentMeasurementJava;
	public static boolean debugAkkaHTTPIntrospectionJava;
	public static boolean debugImsResourceAdapterIntrospectionJava;
	public static boolean debugAkkaHTTPDisableRouteEntryPointTrackerJava;
	public static boolean debugLambdaInstrumentationJava;
	public static boolean debugLinkInsertionAreaJava;
	public static boolean debugSpringIntegrationJava;
	public static boolean debugLogSoftwareComponentExtractionJava;
	public static boolean debugLogFlawFinderJava;
	public static boolean debugLogSoftwareComponentExtractionProcessedClassesJava;
	public static boolean debugGRPCIntrospectionJava;
	public static boolean debugOpenTracingIntrospectionJava;
	public static boolean debugFlawFinderLogFullStringsJava;
	public static boolean debugDisableFlawFinderStringEnumerationTrackingJava;
	public static boolean debugEnableFlawFinderStringEnumerationCloningJava;
	public static boolean debugDisableFlawFinderIntrospectionWrapperPreloadingJava;

	/**
	 * Private so no instance can exist; every member is static.
	 */
	private DebugFlags() {
		// do nothing
	}

	/**
	 * Passes the Class object rather than an instance because every field is static. Invoking this
	 * static method initializes the class first, so all field initializers, including those
	 * declared below it, have already run.
	 */
	public static void initStaticAccessors() {
	    ReflectiveFieldWiring.initStaticAccessors(DebugFlags.class);
	}

    /**
     * Declared after initStaticAccessors but still initialized during class loading, so its
     * position in the file does not matter; it starts at 1,000,000 rather than 0.
     */
    public static long debugMinMetricCapturingDurationJava = 1_000_000;
	public static boolean debugProvokeGetInternalThreadCpuTimesCrashJava;
	/**
	 * Starts at 1,000 instead of the default 0.
	 */
	public static long debugGetInternalThreadCpuTimesIterationsJava = 1_000;
	public static boolean debugStrictCorrelationChecksJava;
    public static boolean debugRuntimeConfigJsonJava;
    public static boolean debugOpenTelemetryIntrospectionJava;
    public static boolean debugOpenTelemetryIntrospectionGetCurrentContextJava;
	public static boolean debugCaspCallCounterIntrospectionJava;
	public static boolean debugFlawFinderDetailedStringTrackingLogJava;
	public static boolean debugFlawFinderDetailedStringTrackingFileJava;
	/**
	 * Starts at 10,000 instead of the default 0.
	 */
	public static long debugFlawFinderDetailedStringTrackingMaxEventsJava = 10000L;
	public static boolean debugFlawFinderSqlInjectionDetectorJava;
	public static boolean debugFlawFinderTaintStoreSizeJava;
	public static boolean debugFlawFinderTaintStoreStatisticsJava;
	public static boolean debugFlawFinderAttackDetectionJava;
	public static boolean debugFlawFinderAttackDetectionLogNoTaintJava;
	public static boolean debugFlawFinderHttpSourceAsyncHandlingJava;
	public static boolean debugLogEnrichmentIntrospectionJava;
	public static boolean debugDisableFlawFinderNewArrayOnTaintJava;
	public static boolean debugEnableFlawFinderVerboseDatabaseNameLogging;
	public static boolean debugCloudEventsIncomingHttpJava;
	public static boolean debugCloudEventsIncomingHttpIntermediateBodyContentJava;
	/**
	 * The only boolean in the class with true as its default.
	 */
	public static boolean debugFlawFinderRestrictTrackingLogToSpecificInputJava = true;
	public static boolean debugDisableFlawFinderAttackDeduplicationJava;

	/**
	 * Like the other flags without initializers, both start false.
	 */
	public static boolean debugAgentModule11Java;
	public static boolean debugAgentModule17Java;

	public static boolean debugCloudEventsIncomingHttpContentJava;

	public static boolean debugJvmMetricsJava;
}
