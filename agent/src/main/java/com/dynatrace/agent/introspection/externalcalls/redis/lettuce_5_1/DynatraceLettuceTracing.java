/*
 * Supplies Lettuce with the tracer, the initial trace contexts and the endpoints. The capture flag
 * is read on every call, so switching capture off makes isEnabled false. It also makes
 * initialTraceContextProvider return the disabled tracing's provider and createEndpoint return
 * null. One tracer instance is created per tracing object and served by every provider it returns.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;
import com.dynatrace.agent.util.Reflection;

import io.lettuce.core.tracing.TraceContext;
import io.lettuce.core.tracing.TraceContextProvider;
import io.lettuce.core.tracing.Tracer;
import io.lettuce.core.tracing.TracerProvider;
import io.lettuce.core.tracing.Tracing;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class DynatraceLettuceTracing implements Tracing {

	private final DynatraceLettuceTracer tracer;

	public DynatraceLettuceTracing() {
		tracer = new DynatraceLettuceTracer();
	}

	@Override
	public TracerProvider getTracerProvider() {
		// Every provider returned here yields the same tracer instance.
		return this::getTracer;
	}

	private Tracer getTracer() {
		return tracer;
	}

	private TraceContext getTraceContext() {
		return new DynatraceLettuceSpanContext();
	}

	@Override
	public TraceContextProvider initialTraceContextProvider() {
		if (RedisSensor.get().isCapture()) {
			// Each call of the returned provider builds a new context, and with it a new local
			// link.
			return this::getTraceContext;
		}
		else {
			// fall back to the disabled tracing's behavior
			return Tracing.disabled().initialTraceContextProvider();
		}
	}

	@Override
	public boolean isEnabled() {
		return RedisSensor.get().isCapture();
	}

	@Override
	public Endpoint createEndpoint(SocketAddress socketAddress) {
		if (RedisSensor.get().isDebug()) {
			Logger.logDebugF("redis     ", Logger.Padding.INFO, "DynatraceLettuceTracing.createEndPoint(%s)",
					Reflection.getSimpleObjectId(socketAddress));
		}

		if (RedisSensor.get().isCapture()) {
			// Only an InetSocketAddress carries the host and port the span writes into its
			// attachment.
			if (socketAddress instanceof InetSocketAddress) {

				if (RedisSensor.get().isDebug()) {
					Logger.logDebug("redis     ", Logger.Padding.SUCCESS, "DynatraceLettuceTracing.createEndPoint(...) - created endpoint info");
				}

				return new DynatraceLettuceTracingEndpoint((InetSocketAddress) socketAddress);
			}
		}

		if (RedisSensor.get().isDebug()) {
			Logger.logDebug("redis     ", Logger.Padding.ABORT, "DynatraceLettuceTracing.createEndPoint(...) - could not create endpoint info");
		}

		// A null endpoint fails the span's instanceof check, so its socketAddress stays unset and
		// no attachment is written.
		return null;
	}

	public boolean includeCommandArgsInSpanTags() {
		return true;
	}
}
