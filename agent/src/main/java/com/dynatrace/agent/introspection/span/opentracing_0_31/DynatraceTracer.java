/*
 * Implements the OpenTracing Tracer for this agent. Spans are started through a
 * DynatraceSpanBuilder that is bound to the tracer's single scope manager, and activeSpan reads
 * from that same manager. inject and extract move span contexts into and out of carriers. Both
 * choose header encoding for HTTP_HEADERS and TEXT_MAP and byte encoding for BINARY, and hand the
 * work to FormatHttpHeaders or FormatBinary. Any other format is ignored: inject writes nothing
 * and extract returns null. Each API method records its call through Logger.traceMethodCall, and
 * detailed output appears only when the debug flag is set.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.nio.ByteBuffer;

public class DynatraceTracer implements Tracer {
	/**
	 * One manager exists per tracer and receives the tracer itself; every builder from buildSpan
	 * shares it, so the activation state is kept per tracer.
	 */
	private final DynatraceScopeManager scopeManager = new DynatraceScopeManager(this);

	@OpenTracingAPI
	@Override
	public ScopeManager scopeManager() {
		return scopeManager;
	}

	@OpenTracingAPI
	@Override
	public Span activeSpan() {
		// With no active scope the result is null rather than a no-op span.
		Scope activeScope = scopeManager().active();
		if (activeScope == null) {
			return null;
		}

		return activeScope.span();
	}

	@OpenTracingAPI
	@Override
	public SpanBuilder buildSpan(String operationName) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "buildSpan");

		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentracng", Logger.Padding.INFO, "operationName = " + operationName);
		}

		// The builder gets the shared scope manager so that spans it starts are activated in the
		// same place activeSpan looks.
		DynatraceSpanBuilder result = new DynatraceSpanBuilder(scopeManager, operationName);

		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
		}

		return result;
	}

	@OpenTracingAPI
	@Override
	public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "inject");

		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentracng", Logger.Padding.INFO, "spanContext = " + Reflection.getSimpleObjectId(spanContext));
			Logger.logDebug("opentracng", Logger.Padding.INFO, "format = " + getFormatName(format));
		}

		// Contexts that stand for a PurePath are never propagated, so the carrier is left
		// untouched; any other foreign context type is dropped by the next check.
		if (spanContext instanceof PurePathRepresentingSpanContext) {
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore PurePath-representing span context");
			}
			return;
		}
		if (!(spanContext instanceof DynatraceSpanContext)) {
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore invalid span context");
			}
			return;
		}

		DynatraceSpanContext dsc = (DynatraceSpanContext) spanContext;

		// Start from the link data the context was extracted with. If the context is bound to a
		// live span, the span's own data replaces both values, even when they are null. A span
		// that forbids tagging stops injection before the carrier is touched.
		DistributedTracingHeaders serializedLinkHeaders = dsc.getUplinkHeaders();
		byte[] serializedLinkBlob = dsc.getUplinkBlob();

		DynatraceSpan span = dsc.getSpan();
		if (span != null) {
			serializedLinkHeaders = span.getSerializedLinkHeaders();
			serializedLinkBlob = span.getSerializedLinkBlob();

			if (!span.isTagging()) {
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.ABORT, "No tagging allowed according to config");
				}
				return;
			}
		}

		// The carrier must be a TextMap for these formats, or the cast throws. A context holding
		// only a binary blob, such as one extracted from BINARY, cannot be converted to headers
		// and writes nothing.
		if (format == Format.Builtin.HTTP_HEADERS || format == Format.Builtin.TEXT_MAP) {
			if (serializedLinkHeaders == null) {
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.ABORT, "Unsupported conversion from binary tag to HTTP_HEADERS/TEXT_MAP");
				}
				return;
			}

			FormatHttpHeaders.inject(spanContext, (TextMap) carrier, serializedLinkHeaders);
		} else if (format == Format.Builtin.BINARY) {
			if (serializedLinkBlob == null) {
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.ABORT, "Unsupported conversion from string tag to BINARY");
				}
				return;
			}

			FormatBinary.inject(spanContext, (ByteBuffer) carrier, dsc, serializedLinkBlob);
		} else {
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore unsupported format");
			}
		}
	}

	@OpenTracingAPI
	@Override
	public <C> SpanContext extract(Format<C> format, C carrier) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "extract");

		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentracng", Logger.Padding.INFO, "format = " + getFormatName(format));
		}

		// A carrier of the wrong type throws ClassCastException here, before the formatter's own
		// exception handling can catch it.
		if (format == Format.Builtin.HTTP_HEADERS || format == Format.Builtin.TEXT_MAP) {
			return FormatHttpHeaders.extract((TextMap) carrier);
		} else if (format == Format.Builtin.BINARY) {
			return FormatBinary.extract((ByteBuffer) carrier);
		} else {
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore unsupported format");
			}
			return null;
		}
	}

	/**
	 * Used only for debug output. Formats are compared by identity with the builtin constants, so
	 * any custom Format prints as UNKNOWN.
	 */
	private static String getFormatName(Format<?> format) {
		if (format == Format.Builtin.TEXT_MAP) {
			return "TEXT_MAP";
		} else if (format == Format.Builtin.HTTP_HEADERS) {
			return "HTTP_HEADERS";
		} else if (format == Format.Builtin.BINARY) {
			return "BINARY";
		} else {
			return "UNKNOWN";
		}
	}

	/**
	 * Only records the call; the tracer holds nothing that needs releasing.
	 */
	@OpenTracingAPI
	public void close() {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "close");
	}
}
