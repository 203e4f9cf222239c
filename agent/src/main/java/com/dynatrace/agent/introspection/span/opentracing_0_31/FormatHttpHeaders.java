/*
 * Handles the HTTP_HEADERS and TEXT_MAP formats. inject writes the distributed tracing headers
 * into the TextMap through a setter callback, then adds one Baggage entry when there is baggage.
 * extract looks headers up in the carrier through a getter callback, reads baggage from the same
 * carrier, and builds a DynatraceSpanContext. Exceptions are logged as warnings, and extract then
 * returns null.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.span.BaggageUtils;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSensor;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.SpanContext;
import io.opentracing.propagation.TextMap;

import java.util.Map;

public class FormatHttpHeaders {
	public static void inject(SpanContext spanContext, final TextMap carrier, DistributedTracingHeaders serializedLinkHeaders) {
		try {
			// Each header that setHeaders emits is written straight into the carrier through the
			// callback below.
			serializedLinkHeaders.setHeaders("property", OpenTracingSensor.get(), SpanSensor.getTraceSettings(), true,
				new DistributedTracingHeaders.HeaderSetter() {
					@Override
					public void setHeader(String key, String value) {
						carrier.put(key, value);
					}
				});

			// All baggage is packed into a single value under the key Baggage; a null result means
			// no entry is written.
			String serializedBaggage = BaggageUtils.serializeBaggageItems(spanContext.baggageItems());
			if (serializedBaggage != null) {
				carrier.put("Baggage", serializedBaggage);
			}
		} catch (Exception e) {
			OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Error while injecting context", e);
		}
	}

	public static SpanContext extract(final TextMap carrier) {
		try {
			DistributedTracingHeaders headers = DistributedTracingHeaders.extract(OpenTracingSensor.get(), true, new HeaderGetter() {
				@Override
				public String getHeader(String key) {
					// The TextMap is scanned in full for each requested key. The first entry whose
					// key matches ignoring case wins, so "x-foo" satisfies a request for "X-Foo".
					for (Map.Entry<String, String> entry: carrier) {
						if (entry.getKey().equalsIgnoreCase(key)) {
							return entry.getValue();
						}
					}
					return null;
				}
			});
			// Without tracing headers no context is made, even if baggage is present.
			if (headers == null) {
				return null;
			}

			Map<String, String> baggageItems = BaggageUtils.tryExtractBaggage(carrier);
			DynatraceSpanContext result = new DynatraceSpanContext(headers, baggageItems);

			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.INFO, "Extracted " + headers);
				Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
			}

			return result;
		} catch (Exception e) {
			OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Error while extracting context", e);
			return null;
		}
	}
}
