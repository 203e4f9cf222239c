/*
 * Checks that spans created through the OpenTelemetry Java agent's shaded API, once wrapped by
 * OpenTelemetryAgentIntrospectionWrapper, reach the host as path calls and put a link into
 * injected headers. It also checks that making a context current still works when no span is
 * captured, and that the agent's own package is added to the other agent's class exclusions just
 * once. The span tests swap the config of the sensor from OpenTelemetrySensor.get() and put the
 * earlier one back in a finally block. Host traffic is checked by taking HostCalls.mark() before
 * the work and reading HostCalls.since(mark) after it.
 */
package com.dynatrace.agent.introspection.span.opentelemetry_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSensorConfig;
import com.dynatrace.agent.introspection.span.opentelemetry_bootstrap.OpenTelemetryBootstrapIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.dynatrace.agent.util.json.JSONObject;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.ContextPropagators;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The same spans beside the OpenTelemetry Java agent (its shaded API), and the agent's bootstrap hook. */
class OpenTelemetryAgentIntrospectionTest {

	@Test
	void spanOfShadedApiReachesHostAndIsPropagated() {
		OpenTelemetrySensor sensor = OpenTelemetrySensor.get();
		// Kept so the finally block can restore it; otherwise the rules set here would stay on the
		// sensor for later tests.
		SpanSensorConfig previous = sensor.getConfig();
		// One capture, one entry-point and one out-tagging rule, each with only an action; the
		// assertions below rely on the span being started as an artificial path and on an outgoing
		// link being injected.
		sensor.setConfig(SpanSensorConfig.fromJson(sensor, JSONObject.parse("{\"captureRules\":[{\"action\":\"CAPTURE\"}],"
				+ "\"entrypointRules\":[{\"action\":\"ENTRYPOINT\"}],\"outTaggingRules\":[{\"action\":\"TAG\"}]}")));
		try {
			int mark = HostCalls.mark();
			// The noop tracer is wrapped under instrumentation name "agent-lib" and version "2.0",
			// and that name is looked for in the startArtificialPath call.
			Tracer tracer = (Tracer) OpenTelemetryAgentIntrospectionWrapper.CreateTracer(OpenTelemetry.noop().getTracer("a"), "agent-lib", "2.0");
			Span span = tracer.spanBuilder("shaded-op").setAttribute("k", "v").startSpan();
			span.addEvent("shaded-event");
			ContextPropagators propagators = (ContextPropagators) OpenTelemetryAgentIntrospectionWrapper
					.CreateContextPropagators(ContextPropagators.noop());
			Map<String, String> headers = new HashMap<>();
			// The noop propagators write no header themselves, so a value starting with "FW-link-"
			// can only come from the wrapper.
			propagators.getTextMapPropagator().inject(Context.root().with(span), headers, Map::put);
			// Ended after the inject, so the link is taken while the span's path is open and the
			// endPath call still falls after the mark.
			span.end();

			// Joined into one string so each contains check looks across every recorded call.
			String calls = String.join("\n", HostCalls.since(mark));
			assertTrue(calls.contains("CorrelationNative.startArtificialPath(") && calls.contains("shaded-op") && calls.contains("agent-lib"), calls);
			assertTrue(calls.contains("appendCurrentNodeSpanEvent") && calls.contains("shaded-event"), calls);
			assertTrue(calls.contains("CorrelationNative.endPath("), calls);
			assertTrue(headers.values().stream().anyMatch(v -> v.startsWith("FW-link-")), headers.toString());
		} finally {
			sensor.setConfig(previous);
		}
	}

	@Test
	void contextOfAnUncapturedSpanBecomesCurrent() {
		OpenTelemetrySensor sensor = OpenTelemetrySensor.get();
		SpanSensorConfig previous = sensor.getConfig();
		sensor.setConfig(SpanSensorConfig.getDefault()); // captures no span
		try {
			Tracer tracer = (Tracer) OpenTelemetryAgentIntrospectionWrapper.CreateTracer(OpenTelemetry.noop().getTracer("a"), "agent-lib", "2.0");
			Span span = tracer.spanBuilder("uncaptured-op").startSpan();
			Context context = Context.root().with(span);
			// Even for a span that is not captured, ContextMakeCurrent must make the given context
			// current; closing the scope at the end of the try block restores the earlier current
			// context.
			try (Scope scope = (Scope) OpenTelemetryAgentIntrospectionWrapper.ContextMakeCurrent(context)) {
				assertSame(context, Context.current());
			}
			span.end();
		} finally {
			sensor.setConfig(previous);
		}
	}

	@Test
	void agentPackageIsExcludedFromTheOtherAgentOnce() {
		// For the key "otel.javaagent.exclude-classes" the package pattern is appended, so ["a.*"]
		// becomes ["a.*", "com.dynatrace.agent.*"].
		List<String> once = OpenTelemetryAgentIntrospectionWrapper.ExcludeOneAgentPackage("otel.javaagent.exclude-classes", Arrays.asList("a.*"));
		assertEquals(Arrays.asList("a.*", "com.dynatrace.agent.*"), once);
		// A list that already holds the pattern comes back equal, with no second copy; a different
		// key leaves the list as it was.
		assertEquals(once, OpenTelemetryAgentIntrospectionWrapper.ExcludeOneAgentPackage("otel.javaagent.exclude-classes", once));
		assertEquals(Arrays.asList("b"), OpenTelemetryAgentIntrospectionWrapper.ExcludeOneAgentPackage("other", Arrays.asList("b")));
	}

	@Test
	void bootstrapHookReportsException() {
		int mark = HostCalls.mark();
		// Only the exception's message is looked for in the host calls, not which call carries it.
		OpenTelemetryBootstrapIntrospectionWrapper.LogException(new IllegalStateException("boom-in-otel"));
		String calls = String.join("\n", HostCalls.since(mark));
		assertTrue(calls.contains("boom-in-otel"), calls);
	}
}
