/*
 * Combines the agent's Lettuce tracing with another Tracing implementation so that each tracing
 * call Lettuce makes reaches both. Each factory method asks both sides for their object and
 * returns a private pair wrapper. Those wrappers build further pairs in turn: provider to tracer,
 * tracer to span, and context provider to context. As a result, a span created from this Tracing
 * is always a pair of the two sides' spans, either of which may be null. Pair contexts and
 * endpoints are split again when passed back into a tracer or span, so each side receives only its
 * own object.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;
import com.dynatrace.agent.util.Objects;

import io.lettuce.core.protocol.RedisCommand;
import io.lettuce.core.tracing.TraceContext;
import io.lettuce.core.tracing.TraceContextProvider;
import io.lettuce.core.tracing.Tracer;
import io.lettuce.core.tracing.TracerProvider;
import io.lettuce.core.tracing.Tracing;

import java.net.SocketAddress;

/**
 * Wraps a Tracing implementation and the DynatraceLettuceTracing in a Tracing implementation that
 * delegates to both called implementations.
 */
public class SideBySideTracing implements Tracing {
    /**
     * Both delegates must be non-null, because every method of the outer class dereferences them
     * without a check.
     */
    private final DynatraceLettuceTracing dynatraceLettuceTracing;
    private final Tracing foreignTracing;

    public SideBySideTracing(DynatraceLettuceTracing dynatraceLettuceTracing, Tracing foreignTracing) {
        this.dynatraceLettuceTracing = dynatraceLettuceTracing;
        this.foreignTracing = foreignTracing;
    }

    @Override
    public TracerProvider getTracerProvider() {
        TracerProvider dynatraceTracerProvider = dynatraceLettuceTracing.getTracerProvider();
        TracerProvider foreignTracerProvider = foreignTracing.getTracerProvider();
        return new SideBySideTracerProvider(dynatraceTracerProvider, foreignTracerProvider);
    }

    @Override
    public TraceContextProvider initialTraceContextProvider() {
        TraceContextProvider dynatraceTraceContextProvider = dynatraceLettuceTracing.initialTraceContextProvider();
        TraceContextProvider foreignTraceContextProvider = foreignTracing.initialTraceContextProvider();
        return new SideBySideTraceContextProvider(dynatraceTraceContextProvider, foreignTraceContextProvider);
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled if either side is. For example, with Dynatrace disabled and the foreign
        // side enabled this returns true, and the pair objects still forward calls to the disabled
        // side as well.
        return dynatraceLettuceTracing.isEnabled() || foreignTracing.isEnabled();
    }

    @Override
    public Endpoint createEndpoint(SocketAddress socketAddress) {
        // Both sides build an endpoint for the same address, and SideBySideSpan.remoteEndpoint
        // splits the pair apart again.
        Endpoint dynatraceLettuceTracingEndpoint = dynatraceLettuceTracing.createEndpoint(socketAddress);
        Endpoint foreignEndpoint = foreignTracing.createEndpoint(socketAddress);
        return new SideBySideEndpoint(dynatraceLettuceTracingEndpoint, foreignEndpoint);
    }

    /**
     * Not marked as an override; it returns true whatever either delegate would report.
     */
    public boolean includeCommandArgsInSpanTags() {
        // always include command args in span tags
        return true;
    }

    /** Wraps the contained dynatrace endpoint and foreign agent's endpoint. */
    private static final class SideBySideEndpoint implements Endpoint {
        /**
         * Holds both endpoints only so that remoteEndpoint can hand each span its own side's
         * endpoint; it has no behaviour of its own.
         */
        private final Endpoint dynatraceLettuceTracingEndpoint;
        private final Endpoint foreignEndPoint;

        SideBySideEndpoint(Endpoint dynatraceLettuceTracingEndpoint, Endpoint foreignEndPoint) {
            this.dynatraceLettuceTracingEndpoint = dynatraceLettuceTracingEndpoint;
            this.foreignEndPoint = foreignEndPoint;
        }
    }

    /** Wraps the contained dynatrace tracer provider and foreign agent's tracer provider. */
    private static final class SideBySideTracerProvider implements TracerProvider {
        private final TracerProvider dynatraceTracerProvider;
        private final TracerProvider foreignTracerProvider;

        SideBySideTracerProvider(TracerProvider dynatraceTracerProvider, TracerProvider foreignTracerProvider) {
            this.dynatraceTracerProvider = dynatraceTracerProvider;
            // Only the foreign provider goes through Objects.firstNonNull, with the disabled
            // Tracing's provider as the second choice; the Dynatrace provider is stored as given.
            this.foreignTracerProvider =
                    Objects.firstNonNull(
                            foreignTracerProvider, Tracing.disabled().getTracerProvider());
        }

        @Override
        public Tracer getTracer() {
            Tracer dynatraceTracer = dynatraceTracerProvider.getTracer();
            // Each call creates a fresh pair of tracers from both providers, so tracers are not
            // cached here.
            Tracer foreignTracer = foreignTracerProvider.getTracer();
            return new SideBySideTracer(dynatraceTracer, foreignTracer);
        }
    }

    /** Wraps the contained dynatrace context provider and foreign agent's context provider. */
    private static final class SideBySideTraceContextProvider implements TraceContextProvider {
        private final TraceContextProvider dynatraceTraceContextProvider;
        private final TraceContextProvider foreignTraceContextProvider;

        SideBySideTraceContextProvider(TraceContextProvider dynatraceTraceContextProvider, TraceContextProvider foreignTraceContextProvider) {
            this.dynatraceTraceContextProvider = dynatraceTraceContextProvider;
            // As with the tracer provider, only the foreign side is paired with the disabled
            // Tracing's initial context provider as a second choice.
            this.foreignTraceContextProvider =
                    Objects.firstNonNull(
                            foreignTraceContextProvider,
                            Tracing.disabled().initialTraceContextProvider());
        }

        @Override
        public TraceContext getTraceContext() {
            TraceContext dynatraceTraceContext = dynatraceTraceContextProvider.getTraceContext();
            TraceContext foreignTraceContext = foreignTraceContextProvider.getTraceContext();
            // Both contexts are read on each call and wrapped, so a later nextSpan(TraceContext)
            // can hand each tracer its own context.
            return new SideBySideTraceContext(dynatraceTraceContext, foreignTraceContext);
        }
    }

    /** Wraps the contained dynatrace tracer and foreign agent's tracer. */
    private static final class SideBySideTracer extends Tracer {
        private final Tracer dynatraceLettuceTracer;
        private final Tracer foreignTracer;

        SideBySideTracer(Tracer dynatraceLettuceTracer, Tracer foreignTracer) {
            this.dynatraceLettuceTracer = dynatraceLettuceTracer;
            // The foreign tracer again gets the disabled Tracing's tracer as the second choice,
            // while the Dynatrace tracer is used as given.
            this.foreignTracer =
                    Objects.firstNonNull(
                            foreignTracer, Tracing.disabled().getTracerProvider().getTracer());
        }

        @Override
        public Span nextSpan() {
            // The Dynatrace span is created before the foreign one, and both are wrapped even if
            // either is null, which SideBySideSpan tolerates.
            Span dynatraceSpan = dynatraceLettuceTracer.nextSpan();
            Span foreignSpan = foreignTracer.nextSpan();
            return new SideBySideSpan(dynatraceSpan, foreignSpan);
        }

        @Override
        public Span nextSpan(TraceContext traceContext) {
            Span dynatraceSpan = null;
            Span foreignSpan = null;
            // A pair context, as produced by SideBySideTraceContextProvider, is split so each
            // tracer gets its own side's context; any other context, including null, goes
            // unchanged to both tracers.
            if (traceContext instanceof SideBySideTraceContext) {
                SideBySideTraceContext sideBySideTraceContext = (SideBySideTraceContext) traceContext;
                dynatraceSpan = dynatraceLettuceTracer.nextSpan(sideBySideTraceContext.dynatraceTraceContext);
                foreignSpan = foreignTracer.nextSpan(sideBySideTraceContext.foreignTraceContext);
            } else {
                dynatraceSpan = dynatraceLettuceTracer.nextSpan(traceContext);
                foreignSpan = foreignTracer.nextSpan(traceContext);
            }

            return new SideBySideSpan(dynatraceSpan, foreignSpan);
        }
    }

    /** Wraps the contained dynatrace trace context and foreign agent's trace context. */
    private static final class SideBySideTraceContext implements TraceContext {
        /**
         * Carries the two contexts until nextSpan(TraceContext) unwraps them; the enclosing class
         * reads these fields directly.
         */
        private final TraceContext dynatraceTraceContext;
        private final TraceContext foreignTraceContext;

        SideBySideTraceContext(TraceContext dynatraceTraceContext, TraceContext foreignTraceContext) {
            this.dynatraceTraceContext = dynatraceTraceContext;
            this.foreignTraceContext = foreignTraceContext;
        }
    }

    /** Wraps the contained dynatrace span and foreign agent's span. */
    private static final class SideBySideSpan extends Tracer.Span {
        /**
         * Either span may be null; every method below checks each one before forwarding, so a
         * missing side is skipped while the other still gets the call.
         */
        private final Tracer.Span dynatraceSpan;
        private final Tracer.Span foreignSpan;

        SideBySideSpan(Tracer.Span dynatraceSpan, Tracer.Span foreignSpan) {
            this.dynatraceSpan = dynatraceSpan;
            this.foreignSpan = foreignSpan;
        }

        @Override
        public Tracer.Span start() {
            // The Dynatrace side runs first, so an exception from it propagates before the foreign
            // span is started.
            if (dynatraceSpan != null) dynatraceSpan.start();
            if (foreignSpan != null) foreignSpan.start();
            // Returns this rather than either delegate's result, so chained calls such as
            // start().name(...) keep reaching both spans.
            return this;
        }

        public Tracer.Span start(RedisCommand<?, ?, ?> command) {
            // Only a DynatraceLettuceSpan receives the command; a Dynatrace span of any other type
            // is not started by this overload.
            if (dynatraceSpan != null && dynatraceSpan instanceof DynatraceLettuceSpan) {
                ((DynatraceLettuceSpan) dynatraceSpan).start(command);
            }
            if (foreignSpan != null) {
                // The foreign span's start(RedisCommand) is looked up and invoked through
                // RedisSensor's reflective invoker, with the command as its single argument,
                // instead of being called directly.
                RedisSensor.get()
                        .getReflectiveInvoker()
                        .getMethod(Tracer.Span.class, foreignSpan, "start", new Class[] { RedisCommand.class })
                        .invoke(new Object[] { command });
            }
            return this;
        }

        @Override
        public Tracer.Span name(String name) {
            if (dynatraceSpan != null) dynatraceSpan.name(name);
            if (foreignSpan != null) foreignSpan.name(name);
            return this;
        }

        @Override
        public Tracer.Span annotate(String value) {
            if (dynatraceSpan != null) dynatraceSpan.annotate(value);
            if (foreignSpan != null) foreignSpan.annotate(value);
            return this;
        }

        @Override
        public Tracer.Span tag(String key, String value) {
            if (dynatraceSpan != null) dynatraceSpan.tag(key, value);
            if (foreignSpan != null) foreignSpan.tag(key, value);
            return this;
        }

        @Override
        public Tracer.Span error(Throwable throwable) {
            if (dynatraceSpan != null) dynatraceSpan.error(throwable);
            if (foreignSpan != null) foreignSpan.error(throwable);
            return this;
        }

        @Override
        public Tracer.Span remoteEndpoint(Endpoint endpoint) {
            // Mirrors nextSpan(TraceContext): a pair endpoint from createEndpoint is split per
            // side, while any other endpoint goes to both spans unchanged.
            if (endpoint instanceof SideBySideEndpoint) {
                SideBySideEndpoint sideBySideEndpoint = (SideBySideEndpoint) endpoint;
                if (dynatraceSpan != null)
                    dynatraceSpan.remoteEndpoint(sideBySideEndpoint.dynatraceLettuceTracingEndpoint);
                if (foreignSpan != null)
                    foreignSpan.remoteEndpoint(sideBySideEndpoint.foreignEndPoint);
            } else {
                if (dynatraceSpan != null)
                    dynatraceSpan.remoteEndpoint(endpoint);
                if (foreignSpan != null)
                    foreignSpan.remoteEndpoint(endpoint);
            }
            return this;
        }

        @Override
        public void finish() {
            // Finishes the Dynatrace span first; returning nothing, this is the one span method
            // that ends a call chain.
            if (dynatraceSpan != null) dynatraceSpan.finish();
            if (foreignSpan != null) foreignSpan.finish();
        }
    }
}
