/*
 * Serves as the invocation handler behind a proxy of a tracer builder interface, which
 * OpenTelemetryIntrospection.CreateTracerBuilder creates. It keeps the version passed to
 * setInstrumentationVersion and drops setSchemaUrl. On build it lets the wrapped builder build its
 * tracer, then wraps that tracer in a DynatraceTracer with the stored name and version. Any other
 * method goes to the parent handler. A version set after build does not reach the tracer that
 * build already returned.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;

import java.lang.reflect.Method;

final class DynatraceTracerBuilderInvocationHandler extends NonDefaultInvocationHandler {
	
	private final String instrumentationName;
	/**
	 * Not final; it stays null unless setInstrumentationVersion receives a String before build.
	 */
	private String instrumentationVersion;
	
	DynatraceTracerBuilderInvocationHandler(final Object proxee, final String instrumentationName) {
		super(proxee);
		this.instrumentationName = instrumentationName;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	    try {
		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebugF("opentel   ", "DynatraceTracerBuilderInvocationHandler#invoke method=%s", new Object[]{method.getName()});
		}
		
		// Returning the proxy, not the wrapped builder, keeps fluent chains on the proxy so that
		// the later build call still reaches this handler. The schema URL is never forwarded to
		// the wrapped builder.
		if (method.getName().equals("setSchemaUrl") && method.getParameterTypes().length == 1) {
			return proxy;
		} else if (method.getName().equals("setInstrumentationVersion") && method.getParameterTypes().length == 1) {
			// A non-String argument is ignored and leaves any earlier version in place, yet the
			// proxy is still returned for chaining.
			if (args[0] instanceof String) {
				setInstrumentationVersion((String) args[0]);
			}
			return proxy;
		} else if (method.getName().equals("build") && method.getParameterTypes().length == 0) {
			// The wrapped builder creates the real tracer by reflection. The version and schema
			// calls intercepted above never reached it through this proxy.
			return build((Tracer) method.invoke(proxee));
		} else {
			return super.invoke(proxy, method, args);
		}
	     } catch (Throwable t) {
		// Every throwable is logged as a warning and then rethrown as caught, so the caller still
		// sees the failure.
		OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "caught exception in DynatraceTracerBuilderInvocationHandler#invoke", t);
		throw t;
	    }
	}
	
	public void setInstrumentationVersion(final String instrumentationVersion) {
		this.instrumentationVersion = instrumentationVersion;
	}
	
	public Tracer build(final Tracer originalTracer) {
		final DynatraceTracer res = new DynatraceTracer(originalTracer, new InstrumentationLibrary(instrumentationName, instrumentationVersion));

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "instrumentationName    = " + instrumentationName);
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "instrumentationVersion = " + instrumentationVersion);
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(res));
		}
		return res;
	}
}
