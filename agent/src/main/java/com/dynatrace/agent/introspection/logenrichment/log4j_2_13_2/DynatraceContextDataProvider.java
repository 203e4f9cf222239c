package com.dynatrace.agent.introspection.logenrichment.log4j_2_13_2;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.logenrichment.DynatraceLogEnrichmentData;

import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.core.util.ContextDataProvider;

/**
 * Log4j's {@code ContextDataProvider} dynamically supplies additional values to be included in
 * logs. It is implemented as a service and injected by this {@code Introspection}.
 */
public final class DynatraceContextDataProvider implements ContextDataProvider {

    @Override
    public Map<String, String> supplyContextData() {
        // The values come from the trace tag held in TraceTagStorage at the moment Log4j asks, so
        // each log event reflects the trace active at that time.
        DynatraceLogEnrichmentData data = DynatraceLogEnrichmentData.fromSubPath(TraceTagStorage.getTraceTag());
        Map<String, String> enrichedContextData = data.fetchEnrichmentProperties(DebugFlags.debugLogEnrichmentIntrospectionJava);

        // A null result from fetchEnrichmentProperties becomes an empty map, so Log4j always
        // receives a non-null map.
        if (enrichedContextData == null) {
            return Collections.emptyMap();
        }

        if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS, "supplying log4j2 context data: %s", enrichedContextData);
        }

        return enrichedContextData;
    }
}
