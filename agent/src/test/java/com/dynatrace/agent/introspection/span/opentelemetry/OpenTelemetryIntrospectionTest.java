/*
 * Tests the agent's OpenTelemetry introspection: tracers and propagators wrapped by
 * OpenTelemetryIntrospectionWrapper, under span rules installed before each test and restored
 * after it. Spans from the wrapped tracer must reach the host with their name, attributes and
 * events. The wrapped propagator must inject a link header that it can extract again as the parent
 * of a new span. Capture, entry-point and tagging rules decide which spans produce calls or
 * headers. The tests also check a composite span that also serves an application tracer of its
 * own, and that an ignored span's context can still become current.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSensorConfig;
import com.dynatrace.agent.testhost.HostCalls;
import com.dynatrace.agent.util.json.JSONObject;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapGetter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class OpenTelemetryIntrospectionTest {

	/**
	 * Spans named "health..." are ignored, "child-only..." may not start a path, "quiet" is not tagged;
	 * all others are captured, may start a path and are tagged.
	 */
	static final String RULES = "{\"captureRules\":[{\"action\":\"IGNORE\",\"matchers\":[" + name("STARTS_WITH", "health") + "]}," //
			+ "{\"action\":\"CAPTURE\"}]," //
			+ "\"entrypointRules\":[{\"action\":\"NO_ENTRYPOINT\",\"matchers\":[" + name("STARTS_WITH", "child-only") + "]}," //
			+ "{\"action\":\"ENTRYPOINT\"}]," //
			+ "\"outTaggingRules\":[{\"action\":\"NO_TAG\",\"matchers\":[" + name("EQUALS", "quiet") + "]},{\"action\":\"TAG\"}]}";

	/**
	 * Builds one span-name matcher as JSON, not negated and case-insensitive. For example,
	 * name("EQUALS", "quiet") matches only the span name "quiet", in any case.
	 */
	private static String name(String type, String value) {
		return "{\"type\":\"" + type + "\",\"source\":\"SPAN_NAME\",\"value\":\"" + value
				+ "\",\"negate\":\"NOT_NEGATED\",\"caseSensitive\":\"CASE_INSENSITIVE\"}";
	}

	/**
	 * The sensor's configuration before the test, put back in restore so the rules do not leak
	 * into other tests.
	 */
	private SpanSensorConfig previous;

	@BeforeEach
	void configure() {
		OpenTelemetrySensor sensor = OpenTelemetrySensor.get();
		previous = sensor.getConfig();
		// Parses RULES into a configuration for the sensor singleton before each test.
		sensor.setConfig(SpanSensorConfig.fromJson(sensor, JSONObject.parse(RULES)));
	}

	@AfterEach
	void restore() {
		OpenTelemetrySensor.get().setConfig(previous);
	}

	private static Tracer agentTracer() {
		// Wraps a no-op API tracer under instrumentation scope "shop-lib" version "1.2". Spans
		// from it are therefore produced by the agent, not by the no-op.
		return (Tracer) OpenTelemetryIntrospectionWrapper.CreateTracer(OpenTelemetry.noop().getTracer("app"), "shop-lib", "1.2");
	}

	@Test
	void spanStartedAttributedWithEventEndedAndPropagated() {
		int mark = HostCalls.mark();
		Tracer tracer = agentTracer();
		Span span = tracer.spanBuilder("checkout").setSpanKind(SpanKind.SERVER).setAttribute("user", "u1").startSpan();
		span.setAttribute("items", 3L);
		span.addEvent("paid", Attributes.of(AttributeKey.stringKey("currency"), "EUR"));

		ContextPropagators propagators = (ContextPropagators) OpenTelemetryIntrospectionWrapper
				.CreateContextPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()));
		Map<String, String> headers = new HashMap<>();
		// Injects from a context holding the span. Writing into the map through Map::put lets the
		// test inspect the headers afterwards.
		propagators.getTextMapPropagator().inject(Context.root().with(span), headers, Map::put);
		span.end();

		String calls = String.join("\n", HostCalls.since(mark));
		assertTrue(calls.contains("checkout"), calls);
		assertTrue(calls.contains("shop-lib"), calls);
		assertTrue(calls.contains("u1"), calls);
		assertTrue(calls.contains("appendCurrentNodeSpanEvent") && calls.contains("paid"), calls);
		assertFalse(headers.isEmpty(), "no header injected");
		// One header value must start with "FW-link-", the agent's link marker.
		assertTrue(headers.values().stream().anyMatch(v -> v.startsWith("FW-link-")), headers.toString());

		// the agent's propagator reads back what it wrote: a span started from it hangs under the link
		int mark2 = HostCalls.mark();
		// Extracting with the same propagator reads back the link written above. The getter
		// returns null for a null carrier.
		Context extracted = propagators.getTextMapPropagator().extract(Context.root(), headers, new TextMapGetter<Map<String, String>>() {
			public Iterable<String> keys(Map<String, String> c) { return c.keySet(); }
			public String get(Map<String, String> c, String key) { return c == null ? null : c.get(key); }
		});
		tracer.spanBuilder("remote-child").setParent(extracted).startSpan().end();
		String calls2 = String.join("\n", HostCalls.since(mark2));
		assertTrue(calls2.contains("remote-child"), calls2);
		// The same "FW-link-" value must appear in the calls for the child span, so the child is
		// tied to the link.
		assertTrue(calls2.contains(headers.values().stream().filter(v -> v.startsWith("FW-link-")).findFirst().get()), calls2);
	}

	@Test
	void besideTheApplicationsOwnTracerBothSpansGetEveryCall() {
		// A method reference makes a tracer that is not the API default. Wrapping it yields a span
		// that serves both the application's tracer and the agent.
		Tracer own = OpenTelemetry.noop().getTracer("own")::spanBuilder; // not the API's default tracer
		Tracer tracer = (Tracer) OpenTelemetryIntrospectionWrapper.CreateTracer(own, "shop-lib", "1.2");
		int mark = HostCalls.mark();
		Span span = tracer.spanBuilder("side-by-side").startSpan();
		assertTrue(span instanceof DynatraceCompositeSpan, String.valueOf(span));
		assertFalse(span.getSpanContext().isValid()); // the application's (no-op) span context
		span.addEvent("both");
		span.end();
		String calls = String.join("\n", HostCalls.since(mark));
		// The event and the end reach the agent side too, ending the path it started.
		assertTrue(calls.contains("side-by-side") && calls.contains("both") && calls.contains("CorrelationNative.endPath"), calls);
	}

	@Test
	void captureEntryPointAndTaggingRulesApply() {
		Tracer tracer = agentTracer();
		int mark = HostCalls.mark();
		// "healthcheck" starts with "health" and is ignored, so neither its event nor its end may
		// produce host calls.
		Span ignored = tracer.spanBuilder("healthcheck").startSpan();
		ignored.addEvent("x");
		ignored.end();
		// "child-only-root" has no parent and may not start a path, so it produces no
		// CorrelationNative calls either.
		tracer.spanBuilder("child-only-root").startSpan().end();
		List<String> calls = HostCalls.since(mark);
		assertEquals(0, calls.stream().filter(c -> c.startsWith("CorrelationNative.")).count(), calls.toString());

		// "quiet" is captured and may start a path, but is excluded from tagging.
		Span quiet = tracer.spanBuilder("quiet").startSpan();
		ContextPropagators propagators = (ContextPropagators) OpenTelemetryIntrospectionWrapper
				.CreateContextPropagators(ContextPropagators.noop());
		Map<String, String> headers = new HashMap<>();
		propagators.getTextMapPropagator().inject(Context.root().with(quiet), headers, Map::put);
		quiet.end();
		assertTrue(headers.isEmpty(), headers.toString());
		// The span was still captured: its name appears in the host calls even though no header
		// was written.
		assertTrue(String.join("\n", HostCalls.since(mark)).contains("quiet"));
	}

	@Test
	void contextOfAnIgnoredSpanBecomesCurrent() {
		Span ignored = agentTracer().spanBuilder("healthcheck").startSpan();
		Context context = Context.root().with(ignored);
		// Even for an ignored span, the wrapped makeCurrent must leave exactly that context as the
		// current one while the scope is open.
		try (Scope scope = (Scope) OpenTelemetryIntrospectionWrapper.ContextMakeCurrent(context)) {
			assertSame(context, Context.current());
		}
		ignored.end();
	}
}
