/*
 * Checks that trace data is put into log output while an SDK custom-service path runs, and not
 * before it starts. It covers the log4j 2.7 injector wrapper, the log4j 2.13.2 service provider,
 * the JBoss LogManager record field and MDC copy, the unstructured line prefix, the logback layout
 * head swap and the log4j pattern rewrite. Paths are opened with tracer_start and ended with
 * tracer_end in finally. Two tests replace the shared sensor's config and restore the previous one
 * in finally, so no other test runs with the changed config.
 */
package com.dynatrace.agent.introspection.logenrichment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.sdk.Sdk2AgentInternalApiImpl;

import org.apache.logging.log4j.core.ContextDataInjector;
import org.apache.logging.log4j.core.impl.ContextDataInjectorFactory;
import org.apache.logging.log4j.core.util.ContextDataProvider;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.apache.logging.log4j.util.StringMap;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Trace data put into log records while a path runs on the logging thread, and nothing off path. */
class LogEnrichmentTest {

	/** Stands for a JBoss LogManager ExtLogRecord after the host gave it its field. */
	static class InstrumentedLogRecord {
		/**
		 * Set by AddLogEnrichmentData when the record is created, and read back by the MDC-copy
		 * exit hook.
		 */
		Object dynatraceLogEnrichmentData;
	}

	/**
	 * All 64 bits set; passed as the sensors argument of each hook.
	 */
	private static final long ALL_SENSORS = -1L;

	/** Stands for a logback PatternLayout after the host gave it its fields. */
	static class InstrumentedPatternLayout {
		/**
		 * Starts equal to the plain head; the layout hook should replace it with the enriched one
		 * while a path runs.
		 */
		Object head = "plain";
		Object dynatraceEnrichedHead = "enriched";
		Object dynatraceUnenrichedHead = "plain";
	}

	@Test
	void recordsGetTraceDataOnPathOnly() {
		LogEnrichmentSensor sensor = LogEnrichmentSensor.get();
		LogEnrichmentSensorConfig previous = sensor.getConfig();
		// The previous config is saved above and put back in finally.
		sensor.setConfig(new LogEnrichmentSensorConfig(true, false));
		Sdk2AgentInternalApiImpl api = new Sdk2AgentInternalApiImpl();
		// The service is only created here; the path begins when tracer_start is called further
		// down.
		Object service = api.oneAgentSDK_traceCustomService(api.oneAgentSDKFactory_createSDK(), "log", "LogService");
		try {
			// log4j 2.7: the agent's injector wraps the library's one
			ContextDataInjector injector = com.dynatrace.agent.introspection.logenrichment.log4j_2_7.Log4j2IntrospectionWrapper
					.DecorateContextDataInjector(ALL_SENSORS, TraceTagStorage.getOrCreateTraceTag(), ContextDataInjectorFactory.createInjector());
			// log4j 2.13.2: the agent's provider joins the service providers
			List<ContextDataProvider> providers = com.dynatrace.agent.introspection.logenrichment.log4j_2_13_2.Log4j2IntrospectionWrapper
					.GetServiceProviders(ALL_SENSORS, TraceTagStorage.getOrCreateTraceTag(), Collections.<ContextDataProvider>emptyList());
			// An empty list goes in and one provider comes out: the agent's own.
			assertEquals(1, providers.size());
			// No path runs yet, so neither the injector nor the provider may add the sampled flag.
			assertFalse(injector.injectContextData(null, new SortedArrayStringMap()).containsKey("dt.trace_sampled"));
			assertFalse(providers.get(0).supplyContextData().containsKey("dt.trace_sampled"));

			api.tracer_start(service);
			// The same injector and provider, called again after tracer_start, must now add all
			// three trace keys.
			StringMap injected = injector.injectContextData(null, new SortedArrayStringMap());
			assertNotNull(injected.getValue("dt.trace_sampled"), injected.toString());
			assertNotNull(injected.getValue("dt.trace_id"), injected.toString());
			assertNotNull(injected.getValue("dt.span_id"), injected.toString());
			assertNotNull(providers.get(0).supplyContextData().get("dt.trace_sampled"));

			// JBoss LogManager: the data is put on the record when it is created, read with its MDC
			InstrumentedLogRecord record = new InstrumentedLogRecord();
			// The tag already exists, so getTraceTag is enough here.
			LogEnrichmentIntrospectionWrapper.AddLogEnrichmentData(ALL_SENSORS, TraceTagStorage.getTraceTag(), record);
			Map<String, String> mdc = new HashMap<>();
			mdc.put("user", "u1");
			// The existing MDC entry user=u1 must survive, and the trace keys must be added beside
			// it.
			Map<String, String> enrichedMdc = JBossLogManagerLogEnrichmentIntrospectionWrapper.ExtLogRecordGetMDCCopyExit(
					ALL_SENSORS, TraceTagStorage.getTraceTag(), record, mdc);
			assertEquals("u1", enrichedMdc.get("user"));
			assertTrue(enrichedMdc.containsKey("dt.trace_sampled"), enrichedMdc.toString());

			// generic unstructured line
			String line = LogEnrichmentIntrospectionWrapper.Slf4JLoggerEnrichUnstructuredLogLine(ALL_SENSORS, TraceTagStorage.getTraceTag(), "hello");
			// Only the "[!dt " prefix, the three keys and the "] hello" suffix are checked; the
			// order of the keys is not.
			assertTrue(line.startsWith("[!dt ") && line.contains("dt.trace_sampled=") && line.contains("dt.trace_id=") && line.contains("dt.span_id=") && line.endsWith("] hello"), line);
		} finally {
			// Ending the path in finally keeps later tests off this path even when an assertion
			// fails.
			api.tracer_end(service);
			sensor.setConfig(previous);
		}
	}

	@Test
	void logbackLayoutOnPathIsEnrichedForEventWithoutData() {
		Sdk2AgentInternalApiImpl api = new Sdk2AgentInternalApiImpl();
		Object service = api.oneAgentSDK_traceCustomService(api.oneAgentSDKFactory_createSDK(), "log", "LogService");
		try {
			api.tracer_start(service);
			InstrumentedPatternLayout layout = new InstrumentedPatternLayout();
			// The record passed in carries no enrichment data, yet the head must switch to the
			// enriched one because a path is running.
			LogEnrichmentIntrospectionWrapper.PatternLayoutDoLayoutEnter(ALL_SENSORS, TraceTagStorage.getTraceTag(), layout, new InstrumentedLogRecord());
			assertEquals("enriched", layout.head);
		} finally {
			api.tracer_end(service);
		}
	}

	@Test
	void log4jPatternWithNestedEncodingIsEnriched() {
		LogEnrichmentSensor sensor = LogEnrichmentSensor.get();
		LogEnrichmentSensorConfig previous = sensor.getConfig();
		sensor.setConfig(new LogEnrichmentSensorConfig(true, false));
		try {
			String adapted = com.dynatrace.agent.introspection.logenrichment.log4j_2_7.Log4j2IntrospectionWrapper
					.AdaptLogPattern(ALL_SENSORS, TraceTagStorage.getOrCreateTraceTag(), "%d [%t] %-5p %c{1.} - %enc{%enc{%m}{CRLF}}%n");
			// The trace-key MDC lookup is inserted after "%c{1.}" and before " - ", and the nested
			// %enc part is left as it was.
			assertEquals("%d [%t] %-5p %c{1.} %X{dt.trace_id, dt.span_id, dt.trace_sampled} - %enc{%enc{%m}{CRLF}}%n", adapted);
		} finally {
			sensor.setConfig(previous);
		}
	}
}
