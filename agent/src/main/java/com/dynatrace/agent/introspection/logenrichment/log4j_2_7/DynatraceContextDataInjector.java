/*
 * Wraps a Log4j2 context data injector so that every log event's context data also carries
 * trace-related enrichment properties. The wrapped injector runs first, and its result comes back
 * untouched when it already holds both the trace ID key and the span ID key. Otherwise the
 * properties derived from the current thread's trace tag are copied into a new map on top of the
 * delegate's data.
 */
package com.dynatrace.agent.introspection.logenrichment.log4j_2_7;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.logenrichment.DynatraceLogEnrichmentData;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.ContextDataInjector;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.apache.logging.log4j.util.StringMap;

/**
 * DynatraceContextDataInjector only needs to inject trace IDs if they are not injected through {@link
 * org.apache.logging.log4j.ThreadContext ThreadContext.put} calls.
 */
public final class DynatraceContextDataInjector implements ContextDataInjector {
	private static final String LOG_PREFIX = "logenrich ";
	private static final String TRACE_ID_KEY = "dt.trace_id";
	private static final String SPAN_ID_KEY = "dt.span_id";

	/**
	 * The injector being decorated; both interface methods call it first, so this class only adds
	 * to what it produces.
	 */
	private final ContextDataInjector decoratedInjector;

	private DynatraceContextDataInjector(ContextDataInjector decoratedInjector) {
		this.decoratedInjector = decoratedInjector;
	}

	@Override
	public StringMap injectContextData(List<Property> properties, StringMap reusable) {
		// Delegating first keeps whatever the thread context or configured properties already
		// supply as the base that enrichment adds to.
		StringMap contextData = decoratedInjector.injectContextData(properties, reusable);

		// trace ID and span ID are already present: return the context data as-is.
		if (contextData != null && contextData.containsKey(TRACE_ID_KEY) && contextData.containsKey(SPAN_ID_KEY)) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF(
					LOG_PREFIX, Logger.Padding.INFO, "context data already contains trace ID and span ID: %s",
					contextData
				);
			}

			return contextData;
		}

		// pushing all properties based on TraceTag into the logging context
		DynatraceLogEnrichmentData data = DynatraceLogEnrichmentData.fromSubPath(TraceTagStorage.getTraceTag());
		Map<String, String> enrichmentProperties = data.fetchEnrichmentProperties(
			DebugFlags.debugLogEnrichmentIntrospectionJava
		);
		// A null map means no enrichment data is available for the current trace tag, so the
		// delegate's result passes through unchanged.
		if (enrichmentProperties == null) {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF(
					LOG_PREFIX, Logger.Padding.INFO, "no enrichment properties: returning original context data: %s",
					contextData
				);
			}

			// Dynatrace log enrichment data is not available: just return the original data.
			return contextData;
		}

		// Writing into a copy leaves the delegate's returned map unmodified; putValue replaces any
		// existing value for the same key.
		SortedArrayStringMap map = new SortedArrayStringMap(contextData);
		for (Map.Entry<String, String> enrichmentProperty : enrichmentProperties.entrySet()) {
			map.putValue(enrichmentProperty.getKey(), enrichmentProperty.getValue());
		}

		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF(
				LOG_PREFIX, Logger.Padding.SUCCESS, "injecting log4j2 context data: %s",
				map
			);
		}

		return map;
	}

	@Override
	public ReadOnlyStringMap rawContextData() {
		// Raw context data passes through unchanged; enrichment applies only to the per-event map
		// built in injectContextData.
		ReadOnlyStringMap rawContextData = decoratedInjector.rawContextData();
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF(LOG_PREFIX, Logger.Padding.INFO, "returning raw context data: %s", rawContextData);
		}
		return rawContextData;
	}

	/**
	 * The constructor is private, so this factory is the only way to wrap an injector.
	 */
	public static DynatraceContextDataInjector decorate(ContextDataInjector injector) {
		return new DynatraceContextDataInjector(injector);
	}
}
