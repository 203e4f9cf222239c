/*
 * Hands each technology-detection hook a class, or an instance, from a library on the test class
 * path, as the host would when that library loads, and records the host calls made after a mark.
 * The test passes when six expected version strings all appear among those calls.
 */
package com.dynatrace.agent.introspection.agentcore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.testhost.HostCalls;

import org.junit.jupiter.api.Test;

/** Detectors run against libraries on the class path; each found technology and version goes to the host. */
class TechnologyDetectionTest {

	@Test
	void detectedLibrariesAreReportedWithTheirVersions() throws Exception {
		int mark = HostCalls.mark();
		TechnologyDetectionIntrospectionWrapper.DetectApacheLog4j(org.apache.logging.log4j.LogManager.class);
		TechnologyDetectionIntrospectionWrapper.DetectReactorCore(reactor.core.publisher.Flux.class);
		TechnologyDetectionIntrospectionWrapper.DetectLettuceClientStaticCtor(io.lettuce.core.RedisClient.class);
		// The Netty, OpenTelemetry and OpenTracing hooks take instances rather than classes, so
		// real objects are built for them.
		TechnologyDetectionIntrospectionWrapper.NettyServerBootstrapDoBindEnter(new io.netty.bootstrap.ServerBootstrap());
		TechnologyDetectionIntrospectionWrapper.NettyHttpRequestDecoderConstructorEnter(new io.netty.handler.codec.LineBasedFrameDecoder(80));
		TechnologyDetectionIntrospectionWrapper.OpenTelemetryConstructorExit(io.opentelemetry.api.OpenTelemetry.noop());
		// The hook only needs an object that implements Tracer; the test never calls any of these
		// empty methods.
		TechnologyDetectionIntrospectionWrapper.OpenTracingImplConstructor(new io.opentracing.Tracer() {
			public io.opentracing.ScopeManager scopeManager() { return null; }
			public io.opentracing.Span activeSpan() { return null; }
			public io.opentracing.Scope activateSpan(io.opentracing.Span span) { return null; }
			public io.opentracing.Tracer.SpanBuilder buildSpan(String operationName) { return null; }
			public <C> void inject(io.opentracing.SpanContext spanContext, io.opentracing.propagation.Format<C> format, C carrier) { }
			public <C> io.opentracing.SpanContext extract(io.opentracing.propagation.Format<C> format, C carrier) { return null; }
			public void close() { }
		});
		// The calls are joined into one string, so each version only has to appear somewhere. A
		// version is not tied to the hook that reported it, and the number of reports is not
		// checked.
		String calls = String.join("\n", HostCalls.since(mark));
		assertTrue(calls.contains("2.13.3"), calls);
		assertTrue(calls.contains("3.6.11"), calls);
		assertTrue(calls.contains("5.1.8"), calls);
		assertTrue(calls.contains("4.1.112"), calls);
		assertTrue(calls.contains("1.68.0"), calls);
		assertTrue(calls.contains("0.32.0"), calls);
	}
}
