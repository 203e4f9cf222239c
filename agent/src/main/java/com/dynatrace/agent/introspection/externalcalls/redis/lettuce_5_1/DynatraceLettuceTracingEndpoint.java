package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import io.lettuce.core.tracing.Tracing;

import java.net.InetSocketAddress;

/**
 * Endpoint created by DynatraceLettuceTracing; carries the socket address that the span reports
 * as host and port of the Redis call.
 */
public class DynatraceLettuceTracingEndpoint implements Tracing.Endpoint {

	/**
	 * Stored as given at construction; the span takes host and port from it.
	 */
	private final InetSocketAddress socketAddress;

	public DynatraceLettuceTracingEndpoint(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public InetSocketAddress getSocketAddress() {
		return socketAddress;
	}

	@Override
	public String toString() {
		return "DynatraceLettuceTracingEndpoint " + socketAddress;
	}
}
