/*
 * Checks the tracer built for OpenTracing API 0.32. OpenTracingIntrospectionWrapper.CreateTracer
 * is handed that version's Scope, ScopeManager, Span, SpanBuilder, SpanContext and Tracer classes
 * and must return a DynatraceTracer. A span built and activated through it reaches the host as an
 * artificial path and is injected into both an HTTP header map and a binary buffer. Each of those
 * carriers, extracted again, must make a child span refer back to the same link. The sensor config
 * is swapped for the test and restored in finally.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.introspection.span.OpenTracingIntrospectionWrapper;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSensorConfig;
import com.dynatrace.agent.testhost.HostCalls;
import com.dynatrace.agent.util.json.JSONObject;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.BinaryAdapters;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class OpenTracingTracerTest {

	@Test
	void tracerForApi032CarriesSpansScopesAndLinks() {
		OpenTracingSensor sensor = OpenTracingSensor.get();
		SpanSensorConfig previous = sensor.getConfig();
		sensor.setConfig(SpanSensorConfig.fromJson(sensor, JSONObject.parse("{\"captureRules\":[{\"action\":\"CAPTURE\"}],"
				+ "\"entrypointRules\":[{\"action\":\"ENTRYPOINT\"}],\"outTaggingRules\":[{\"action\":\"TAG\"}]}")));
		try {
			Tracer tracer = (Tracer) OpenTracingIntrospectionWrapper.CreateTracer(null, Scope.class, ScopeManager.class, Span.class,
					Tracer.SpanBuilder.class, SpanContext.class, Tracer.class);
			// The message of a failed check prints whatever object came back.
			assertTrue(tracer instanceof DynatraceTracer, String.valueOf(tracer));

			int mark = HostCalls.mark();
			Span span = tracer.buildSpan("ot-op").withTag("color", "blue").start();
			Map<String, String> headers = new HashMap<>();
			// Room for the binary inject, which writes from position zero onward.
			ByteBuffer binary = ByteBuffer.allocate(256);
			try (Scope scope = tracer.activateSpan(span)) {
				// activateSpan must make the span the tracer's active one while the scope is open.
				assertEquals(span, tracer.activeSpan());
				tracer.inject(span.context(), Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers));
				tracer.inject(span.context(), Format.Builtin.BINARY_INJECT, BinaryAdapters.injectionCarrier(binary));
			}
			span.finish();
			String calls = String.join("\n", HostCalls.since(mark));
			assertTrue(calls.contains("CorrelationNative.startArtificialPath(") && calls.contains("ot-op") && calls.contains("blue"), calls);
			assertTrue(calls.contains("CorrelationNative.endPath("), calls);
			String link = headers.values().stream().filter(v -> v.startsWith("FW-link-")).findFirst().orElse(null);
			assertNotNull(link, headers.toString());

			// both carriers lead a child span back to the link (as header, as blob)
			String blob = java.util.Arrays.toString(link.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			// Flip sets the limit to the bytes written and the position back to zero, so
			// extraction reads the injected data instead of the unused rest of the buffer.
			binary.flip();
			for (SpanContext parent : new SpanContext[] { tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers)),
					tracer.extract(Format.Builtin.BINARY_EXTRACT, BinaryAdapters.extractionCarrier(binary)) }) {
				// A new mark per carrier, so each child's calls are checked apart from the
				// other's.
				int mark2 = HostCalls.mark();
				tracer.buildSpan("ot-child").asChildOf(parent).start().finish();
				String calls2 = String.join("\n", HostCalls.since(mark2));
				// The link followed by a comma is the link as a string argument of a host call;
				// the blob form covers the binary carrier.
				assertTrue(calls2.contains("ot-child") && (calls2.contains(link + ",") || calls2.contains(blob)), calls2);
			}
		} finally {
			sensor.setConfig(previous);
		}
	}
}
