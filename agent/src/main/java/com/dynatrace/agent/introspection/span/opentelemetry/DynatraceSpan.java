/*
 * Implements the OpenTelemetry Span API by delegating almost every call to a SpanSubPath, which
 * holds the span's name, attributes, events, status and finish state. The constructor picks the
 * parent in this order: the builder's explicit parent span, then the builder's parent headers,
 * then the span in the current Context unless the builder says to ignore it. From that parent it
 * passes a local link or distributed tracing headers into the SpanSubPath. It also builds a
 * DynatraceSpanContext, which gets a parent SpanContext only when the thread's trace tag has no
 * started sub path. tryActivate, activateNode and deactivateNode place this span's node on a
 * TraceTag and later restore the previous sub path.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.introspection.span.SpanUplink;
import com.dynatrace.agent.introspection.span.config.Attribute;
import com.dynatrace.agent.introspection.span.config.SpanEventData;
import com.dynatrace.agent.util.DateUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class DynatraceSpan implements Span {

	/**
	 * Method hash shared by all instances; get() is called in each constructor and the result goes
	 * to the new SpanSubPath.
	 */
	private static final LazyMethodHash METHOD = new LazyMethodHash("OpenTelemetry", "Span");

	/**
	 * Holds all recorded state of this span; the API methods below only log and forward to it.
	 * Protected, so subclasses can reach it.
	 */
	protected final SpanSubPath spanSubPath;

	/**
	 * Built once at the end of the constructor and never replaced; getSpanContext returns it
	 * without locking.
	 */
	private final SpanContext spanContext;

	public DynatraceSpan(DynatraceSpanBuilder spanBuilder) {

		// If the parent span is a (sampled out) PurePathRepresentingImmutableSpan,
		// we might have stored a local link we can use instead of computing a new one
		SpanUplink parentSpanLocalLink = null;
		Span parentSpan = spanBuilder.getParentSpan();
		// A DynatraceCompositeSpan is unwrapped first, so the instanceof checks below see the
		// Dynatrace span it wraps.
		Span decomposedParentSpan = ((parentSpan instanceof DynatraceCompositeSpan)
				? ((DynatraceCompositeSpan) parentSpan).getDynatraceSpan()
				: parentSpan);
		// Both Dynatrace span types expose a local link. Any other parent type leaves
		// parentSpanLocalLink null, so the active span may be consulted instead.
		if (decomposedParentSpan instanceof DynatraceSpan) {
			DynatraceSpan ds = (DynatraceSpan) decomposedParentSpan;
			parentSpanLocalLink = ds.getLocalLink();
		} else if (decomposedParentSpan instanceof PurePathRepresentingImmutableSpan) {
			PurePathRepresentingImmutableSpan pris = (PurePathRepresentingImmutableSpan) decomposedParentSpan;
			parentSpanLocalLink = pris.getLocalLink();
		}

		// If there is no parent span / serialized link,
		// but the context is containing a (sampled out) PurePathRepresentingImmutableSpan,
		// we might have stored a local link we can use instead of computing a new one
		DistributedTracingHeaders parentHeaders = spanBuilder.getParentHeaders();
		SpanUplink parentActiveSpanLink = null;
		SpanContext parentActiveSpanContext = null; // may originate from currently active span or a context extract
		// The active span is read only as a fallback. For example, if the explicit parent yielded
		// a link, or the builder carries headers, the current Context is not looked at, and
		// parentActiveSpanContext stays null.
		if (parentSpanLocalLink == null && parentHeaders == null && spanBuilder.isIgnoreActiveSpan() == false) {
			Span activeSpan = Span.fromContextOrNull(Context.current());
			Span decomposedActiveSpan = ((activeSpan instanceof DynatraceCompositeSpan)
					? ((DynatraceCompositeSpan) activeSpan).getDynatraceSpan()
					: activeSpan);
			if (decomposedActiveSpan instanceof DynatraceSpan) {
				DynatraceSpan parentActiveSpan = (DynatraceSpan) decomposedActiveSpan;
				parentActiveSpanLink = parentActiveSpan.getLocalLink();
				parentActiveSpanContext = parentActiveSpan.getSpanContext();
			} else if (decomposedActiveSpan instanceof PurePathRepresentingImmutableSpan) {
				PurePathRepresentingImmutableSpan pris = (PurePathRepresentingImmutableSpan) decomposedActiveSpan;
				parentActiveSpanLink = pris.getLocalLink();
				parentActiveSpanContext = pris.getSpanContext();
			} else if (decomposedActiveSpan instanceof NonRecordingDynatraceSpan) {
				// A non-recording active span has no local link, so its distributed tracing
				// headers become the parent headers passed to the SpanSubPath.
				parentHeaders = ((NonRecordingDynatraceSpan) decomposedActiveSpan).getHeaders();
			}
		}

		// Flattens AttributeKey to its string name. If two keys share a name but differ in type,
		// HashMap keeps only one of them. The result is wrapped as unmodifiable before it is
		// handed over.
		Map<String, Object> attributes = new HashMap<>(spanBuilder.getAttributes().size());
		for (Map.Entry<AttributeKey<?>, Object> entry : spanBuilder.getAttributes().entrySet()) {
			attributes.put(entry.getKey().getKey(), entry.getValue());
		}
		spanSubPath = new SpanSubPath(OpenTelemetrySensor.get(), ProtobufEnums.FOREIGN_TRACER_SYSTEM.OPENTELEMETRY,
				spanBuilder.getSpanName(),
				Collections.unmodifiableMap(attributes),
				spanBuilder.getInstrumentationLibrary().getName(),
				spanBuilder.getInstrumentationLibrary().getVersion(),
				convert(spanBuilder.getSpanKind()), METHOD.get(),
				parentHeaders, null, parentSpanLocalLink, parentActiveSpanLink,
				spanBuilder.isIgnoreActiveSpan());

		// Compute the (virtual - not OpenTelemetry) parent of the span we're about to create as decomposed parent span or context span
		// Note that this may be a NonRecordingSpan which is translating serialized distributed trace headers!
		TraceTag traceTag = TraceTagStorage.getTraceTag();
		SpanContext parentSpanContext = null;
		// No parent SpanContext is set while the thread's trace tag already has a started sub
		// path. Otherwise the explicit parent is assigned after the active one, so it wins. For
		// example, if both contexts are valid, parentSpan's context is used.
		if (traceTag == null || !traceTag.subPath.isStarted()) {
			if ((parentActiveSpanContext != null) && parentActiveSpanContext.isValid()) {
				parentSpanContext = parentActiveSpanContext;
			}
			if ((parentSpan != null) && parentSpan.getSpanContext().isValid()) {
				parentSpanContext = parentSpan.getSpanContext();
			}
		}
		// Runs last, after spanSubPath is assigned, so the span passed in already has its sub
		// path.
		spanContext = new DynatraceSpanContext(this, parentSpanContext);
	}

	/**
	 * Maps each OpenTelemetry kind to the protobuf kind of the same name; any other value returns
	 * null.
	 */
	private static ProtobufEnums.SPAN_KIND convert(SpanKind spanKind) {
		switch (spanKind) {
			case INTERNAL:
				return ProtobufEnums.SPAN_KIND.INTERNAL;
			case SERVER:
				return ProtobufEnums.SPAN_KIND.SERVER;
			case CLIENT:
				return ProtobufEnums.SPAN_KIND.CLIENT;
			case PRODUCER:
				return ProtobufEnums.SPAN_KIND.PRODUCER;
			case CONSUMER:
				return ProtobufEnums.SPAN_KIND.CONSUMER;
		}
		return null;
	}

	DistributedTracingHeaders getSerializedLinkHeaders() {
		return spanSubPath.getSerializedLinkHeaders();
	}

	/**
	 * Read by the constructor of a child DynatraceSpan when this span is its explicit or active
	 * parent.
	 */
	SpanUplink getLocalLink() {
		return spanSubPath.getLocalLink();
	}

	TraceIdAndSpanId getTraceIdAndSpanId() {
		return spanSubPath.getTraceIdAndSpanId();
	}

	@Override
	@OpenTelemetryAPI
	public SpanContext getSpanContext() {
		return spanContext;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized <T> Span setAttribute(AttributeKey<T> key, @Nonnull T value) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "setAttribute");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}

		// The value is stored under the key's plain string name; the key's declared type is not
		// passed on.
		spanSubPath.setTag(key.getKey(), value);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized Span addEvent(String name, Attributes attributes) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "addEvent");

		// When the option is set, no event is recorded, but this is still returned so call chains
		// keep working.
		if (AgentOptions.optionDisableOpenTelemetryAddSpanEventJava == true) {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.ABORT, "addEvent disabled");
			}
		} else {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "event name = " + name);
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "attributes = " + attributes); // this is an immutable Map<AttributeKey<T>, T>
			}

			// buildSpanEventData returns null for a null or empty name, and that null is what gets
			// passed to the sub path.
			spanSubPath.addEvent(buildSpanEventData(name, attributes));
		}

		return this;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized Span addEvent(String name, Attributes attributes, long timestamp, TimeUnit unit) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "addEvent");

		if (AgentOptions.optionDisableOpenTelemetryAddSpanEventJava == true) {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.ABORT, "addEvent disabled");
			}
		} else {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "event name = " + name);
				// Unlike the overload without a timestamp, this one logs only the object id of the
				// attributes, not their contents.
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "attributes = " + Reflection.getSimpleObjectId(attributes)); // this is an immutable Map<AttributeKey<T>, T>
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "ignored: timestamp = " + timestamp + ", unit=" + unit);
			}

			// ignored: timestamp, unit
			spanSubPath.addEvent(buildSpanEventData(name, attributes));
		}

		return this;
	}

	/**
	 * OK and ERROR are converted; any other code, such as UNSET, becomes null before it reaches
	 * the sub path.
	 */
	@OpenTelemetryAPI
	public synchronized Span setStatus(StatusCode statusCode) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "setStatus");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}

		spanSubPath.setStatus(convert(statusCode));
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized Span setStatus(StatusCode statusCode, String description) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "setStatus");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}

		// The description is forwarded as given.
		spanSubPath.setStatus(convert(statusCode), description);
		return this;
	}

	/**
	 * Returns null for every status other than OK and ERROR.
	 */
	private static ProtobufEnums.SPAN_STATUS_CODE convert(StatusCode status) {
		switch (status) {
			case OK:
				return ProtobufEnums.SPAN_STATUS_CODE.OK;
			case ERROR:
				return ProtobufEnums.SPAN_STATUS_CODE.ERROR;
		}
		return null;
	}

	/**
	 * Does nothing and returns this; the exception is not recorded on the sub path.
	 */
	@OpenTelemetryAPI
	public synchronized Span recordException(Throwable exception) {

		// not implemented
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized Span recordException(Throwable exception, Attributes additionalAttributes) {

		// not implemented
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized Span updateName(String name) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "updateName");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "name = " + name);
		}

		// Replaces the name the sub path holds; the debug log in end() prints the current name.
		spanSubPath.setSpanName(name);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public synchronized void end() {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "end");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "name = " + spanSubPath.getSpanName());
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "trace ID = " + spanContext.getTraceId());
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span ID = " + spanContext.getSpanId());
		}

		// Both end overloads lead here while holding the span's lock.
		endInternal();
	}

	@Override
	@OpenTelemetryAPI
	public synchronized void end(long timestamp, TimeUnit unit) {

		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "end");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "timestamp = " + timestamp);
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "unit = " + unit);

			// Only for milliseconds is the timestamp also shown as a formatted date; other units
			// are logged as raw numbers.
			if ( unit == TimeUnit.MILLISECONDS ) {
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "date = " + DateUtil.formatEpoch(timestamp));
			}
		}

		// Ignored: timestamp
		endInternal();
	}

	/**
	 * Not synchronized itself; its only callers are the two synchronized end methods. The
	 * end(timestamp, unit) overload drops its timestamp, so the finish time is whatever finish()
	 * records.
	 */
	private void endInternal() {
		spanSubPath.finish();
	}

	@Override
	@OpenTelemetryAPI
	public synchronized boolean isRecording() {
		// Answered entirely by the sub path.
		return spanSubPath.isRecording();
	}

	public SpanSubPath getSpanSubPath() {
		return spanSubPath;
	}

	/**
	 * Activates this span's node on the given tag, unless a different sub path is already running
	 * or this span is already active or finished.
	 */
	public synchronized boolean tryActivate(TraceTag traceTag) {

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "enter tryActivate");
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}

		// A started sub path on the tag blocks activation unless it is a span path whose current
		// node is a span node. For example, a started non-span sub path returns false, while a
		// null tag or one with no started sub path goes on to the checks below.
		if ((traceTag != null) && traceTag.isSubPathStarted()) {
			final SubPathReference subPathRef = traceTag.subPath.getSubPathRef();
			if (subPathRef.isSpanPath()) {
				if (!subPathRef.isSpanNode()) {
					if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
						Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Span is not the top node");
					}
					return false;
				}
			} else {
				if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
					Logger.logDebug("opentel   ", Logger.Padding.ABORT, "There is already a sub path in thread local");
				}
				return false;
			}
		}

		boolean hasActivatedSpanNode = false;
		final boolean isActive = spanSubPath.isActive();
		final boolean isFinished = spanSubPath.isFinished();
		// An active node is never activated twice, and a finished span is never reactivated; both
		// cases return false.
		if (isActive || isFinished) {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebugF("opentel   ", Logger.Padding.ABORT, "can't activate span node (active=%b, finished=%b)", isActive, isFinished);
			}
		} else {
			// Errors from activation are caught. rethrowIfNecessary may rethrow some of them; any
			// that are not rethrown are logged as a warning, and the method returns false.
			try {
				hasActivatedSpanNode = activateNode(traceTag);
			} catch (Throwable t) {
				IntrospectionBase.rethrowIfNecessary(t);
				OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
			}
		}
		return hasActivatedSpanNode;
	}

	// Returns the current span as DynatraceSpan, unwrapping a DynatraceCompositeSpan if needed
	public static DynatraceSpan getCurrentDynatraceSpan() {
		// Returns null when there is no span in the context or when it is some other type, such as
		// a PurePathRepresentingImmutableSpan.
		final Span currentActiveSpan = Span.fromContextOrNull(Context.current());
		if (currentActiveSpan instanceof DynatraceSpan) {
			return (DynatraceSpan) currentActiveSpan;
		}
		if (currentActiveSpan instanceof DynatraceCompositeSpan) {
			final Span dtSpan = ((DynatraceCompositeSpan) currentActiveSpan).getDynatraceSpan();
			if (dtSpan instanceof DynatraceSpan) {
				return (DynatraceSpan) dtSpan;
			}
		}
		return null;
	}

	/**
	 * Start this span as the active node on the given tag.
	 */
	synchronized boolean activateNode(final TraceTag traceTag) {
		// Skips the trace tag and state checks that tryActivate performs before calling it.
		return spanSubPath.activateNode(traceTag);
	}

	/**
	 * Stop using this span node and restore the previous sub path.
	 */
	synchronized void deactivateNode(final SpanSubPath previousSpanSubPath, final SubPathReference previousSubPathReference) {
		// The caller supplies the sub path and reference that were current before activation, so
		// they can be put back.
		spanSubPath.deactivateNode(previousSpanSubPath, previousSubPathReference);
	}

	public synchronized boolean isTagging() {
		return spanSubPath.isTagging();
	}

	public synchronized boolean hasSubPath() {
		return spanSubPath.hasSubPath();
	}

	private SpanEventData buildSpanEventData(final String name, final Attributes attributes) {

		// A null or empty name yields no event data at all.
		if (StringUtils.isNullOrEmpty(name)) {
			return null;
		}

		Attribute[] attributesToNative;
		// Null or empty attributes give a null array rather than an empty one.
		if ((attributes == null) || attributes.isEmpty()) {

			attributesToNative = null;

		} else {

			List<Attribute> convertedAttributes = new ArrayList<Attribute>(attributes.size());

			attributes.forEach((k, v) -> {

				switch (k.getType()) {
					case STRING:
						// String values are cut to the configured span attribute truncation limit.
						convertedAttributes.add(new Attribute(k.getKey(), StringUtils.maybeTruncate((String) v, Agent.getConfig().getStringTruncationLimitSpanAttribute())));
						break;

					case BOOLEAN:
						convertedAttributes.add(new Attribute(k.getKey(), ((Boolean) v).booleanValue()));
						break;

					case DOUBLE:
						convertedAttributes.add(new Attribute(k.getKey(), ((Double) v).doubleValue()));
						break;

					case LONG:
						convertedAttributes.add(new Attribute(k.getKey(), ((Long) v).longValue()));
						break;

					case STRING_ARRAY:
					case BOOLEAN_ARRAY:
					case LONG_ARRAY:
					case DOUBLE_ARRAY:
						// Arrays are converted to a JSON string
						if (v instanceof List<?>) {
							convertedAttributes.add(new Attribute(k.getKey(), JSONObject.JSONArray.toJSONString((List<?>) v)));
						}
						break;

					// Types not listed are skipped and only logged when debugging is on.
					default: // skip (should never happen)
						if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
							Logger.logDebugF("opentel   ", "Skip SpanAttribute key=%s, attributeType=%s", k.getKey(), k.getType().toString());
						}
						break;
				}
			});

			// Only the entries added in the switch end up in the array, so it can be shorter than
			// attributes.size().
			attributesToNative = convertedAttributes.toArray(new Attribute[0]);

		}

		return new SpanEventData(name, attributesToNative);
	}
}
