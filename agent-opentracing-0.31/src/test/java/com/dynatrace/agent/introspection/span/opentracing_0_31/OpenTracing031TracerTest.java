/*
 * Checks that, against the 0.31 OpenTracing API, the introspection wrapper returns a
 * DynatraceTracer, and that spans from it reach the host as recorded calls. The test swaps in a
 * span sensor config with capture, entrypoint and tagging rules and restores the old one at the
 * end. Each check notes how many lines the record file holds, then looks only at lines added after
 * that mark. An active span is injected into HTTP headers and a binary buffer, then finished. A
 * child started from the context extracted out of each carrier must carry the same link.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.introspection.span.OpenTracingIntrospectionWrapper;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSensorConfig;
import com.dynatrace.agent.util.json.JSONObject;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapExtractAdapter;
import io.opentracing.propagation.TextMapInjectAdapter;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Against opentracing-api 0.31 the agent hands out its 0.31 tracer (the 0.32 one does not fit that API). */
class OpenTracing031TracerTest {

	/** Lines the host stand-in recorded (file named by host.record). */
	private static List<String> hostCalls() throws Exception {
		// Reads the whole record file on every call, so the line count always reflects calls made
		// so far.
		return Files.readAllLines(Paths.get(System.getProperty("host.record")), StandardCharsets.UTF_8);
	}

	/**
	 * Joins only the lines added after the first mark lines; mark must not exceed the current line
	 * count or subList throws.
	 */
	private static String since(int mark) throws Exception {
		List<String> all = hostCalls();
		return String.join("\n", all.subList(mark, all.size()));
	}

	@Test
	void tracerForApi031CarriesSpansScopesAndLinks() throws Exception {
		OpenTracingSensor sensor = OpenTracingSensor.get();
		SpanSensorConfig previous = sensor.getConfig();
		// The config is replaced for this test only; the finally block puts back the previous one
		// so later tests are not affected.
		sensor.setConfig(SpanSensorConfig.fromJson(sensor, JSONObject.parse("{\"captureRules\":[{\"action\":\"CAPTURE\"}],"
				+ "\"entrypointRules\":[{\"action\":\"ENTRYPOINT\"}],\"outTaggingRules\":[{\"action\":\"TAG\"}]}")));
		try {
			Tracer tracer = (Tracer) OpenTracingIntrospectionWrapper.CreateTracer(null, Scope.class, ScopeManager.class, Span.class,
					Tracer.SpanBuilder.class, SpanContext.class, Tracer.class);
			assertTrue(tracer instanceof DynatraceTracer, String.valueOf(tracer));

			// The mark is taken after the tracer is created, so only calls caused by the spans
			// below are checked.
			int mark = hostCalls().size();
			Map<String, String> headers = new HashMap<>();
			ByteBuffer binary = ByteBuffer.allocate(256);
			Span span;
			// With startActive(false), closing the scope does not finish the span, which is why
			// span.finish() is called after the try block.
			try (Scope scope = tracer.buildSpan("ot31-op").withTag("color", "green").startActive(false)) {
				span = scope.span();
				assertEquals(span, tracer.activeSpan());
				tracer.inject(span.context(), Format.Builtin.HTTP_HEADERS, new TextMapInjectAdapter(headers));
				tracer.inject(span.context(), Format.Builtin.BINARY, binary);
			}
			span.finish();
			String calls = since(mark);
			assertTrue(calls.contains("CorrelationNative.startArtificialPath(") && calls.contains("ot31-op") && calls.contains("green"), calls);
			assertTrue(calls.contains("CorrelationNative.endPath("), calls);
			// The link is found by its FW-link- prefix rather than by header name.
			String link = headers.values().stream().filter(v -> v.startsWith("FW-link-")).findFirst().orElse(null);
			assertNotNull(link, headers.toString());

			// The binary carrier's link may appear in the record as a byte list such as [1, 2, 3],
			// so that form is prepared too.
			String blob = Arrays.toString(link.getBytes(StandardCharsets.UTF_8));
			// flip sets the limit to the bytes inject wrote and rewinds to the start, so extract
			// reads them from the beginning.
			binary.flip();
			for (SpanContext parent : new SpanContext[] { tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapExtractAdapter(headers)),
					tracer.extract(Format.Builtin.BINARY, binary) }) {
				int mark2 = hostCalls().size();
				tracer.buildSpan("ot31-child").asChildOf(parent).start().finish();
				String calls2 = since(mark2);
				// Either the text link followed by a comma or its byte-list form must appear among
				// the child's calls.
				assertTrue(calls2.contains("ot31-child") && (calls2.contains(link + ",") || calls2.contains(blob)), calls2);
			}
		} finally {
			sensor.setConfig(previous);
		}
	}
}
