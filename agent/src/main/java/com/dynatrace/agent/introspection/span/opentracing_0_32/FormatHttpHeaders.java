/*
 * Connects the agent's distributed-tracing headers to OpenTracing 0.32 text-map carriers. inject
 * writes the headers produced by a DistributedTracingHeaders instance into a TextMapInject, then
 * adds serialized baggage. extract reads those headers back from a TextMapExtract through a
 * case-insensitive lookup. It then wraps them, together with any baggage found, in a
 * DynatraceSpanContext. Both methods catch every Exception and log it as a warning through
 * OpenTracingSensor, so no Exception reaches the caller.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.span.BaggageUtils;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSensor;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.SpanContext;
import io.opentracing.propagation.TextMapExtract;
import io.opentracing.propagation.TextMapInject;

import java.util.Map;

public class FormatHttpHeaders {

    public static void inject(
            SpanContext spanContext,
            TextMapInject carrier,
            DistributedTracingHeaders serializedLinkHeaders) {
        try {

            // Propagate tracing headers
            serializedLinkHeaders.setHeaders(
                "property",
                OpenTracingSensor.get(),
                SpanSensor.getTraceSettings(),
                true,
                new DistributedTracingHeaders.HeaderSetter() {
                    @Override
                    public void setHeader(String httpHeader, String headerValue) {
                        // Each name/value pair that setHeaders hands to this setter is copied into
                        // the carrier unchanged.
                        carrier.put(httpHeader, headerValue);
                    }
                });

            // Propagate baggage
            String serializedBaggage = BaggageUtils.serializeBaggageItems(spanContext.baggageItems());
            // When serialization yields null, no Baggage entry is put, so the carrier receives
            // only the tracing headers.
            if (serializedBaggage != null) {
                carrier.put("Baggage", serializedBaggage);
            }

        } catch (Exception e) {
            // The failure is logged at WARNING and swallowed, so the carrier may keep whatever
            // headers were written before it.
            OpenTracingSensor.get()
                    .logException(Logger.LogLevel.WARNING, "Error while injecting context", e);
        }
    }

    public static SpanContext extract(final TextMapExtract carrier) {
        try {

            // Extract tracing headers
            DistributedTracingHeaders headers =
                    DistributedTracingHeaders.extract(
                            OpenTracingSensor.get(),
                            true,
                            new HeaderGetter() {
                                public String getHeader(String key) {
                                    // Each lookup scans every carrier entry and compares names
                                    // case-insensitively, and the first match wins. For example,
                                    // if a carrier holds both "X-A" and "x-a", a lookup for "x-a"
                                    // returns the value of whichever entry comes first in
                                    // iteration order.
                                    for (Map.Entry<String, String> entry : carrier) {
                                        if (entry.getKey().equalsIgnoreCase(key)) {
                                            return entry.getValue();
                                        }
                                    }
                                    // Returning null reports to DistributedTracingHeaders.extract
                                    // that the header is absent.
                                    return null;
                                }
                            });

            // No tracing headers could be extracted, so no context is built and baggage is not
            // read.
            if (headers == null) {
                return null;
            }

            // Extract baggage
            Map<String, String> baggageItems = BaggageUtils.tryExtractBaggage(carrier);
            DynatraceSpanContext result = new DynatraceSpanContext(headers, baggageItems);


            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.INFO, "Extracted " + headers);
                Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
            }

            return result;

        } catch (Exception e) {
            OpenTracingSensor.get()
                    .logException(Logger.LogLevel.WARNING, "Error while extracting context", e);
        }
        // This line is reached only after an exception, so callers get null both for absent
        // headers and for failures.
        return null;
    }
}
