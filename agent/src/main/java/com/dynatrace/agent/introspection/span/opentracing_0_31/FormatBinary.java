/*
 * Handles the BINARY format. inject joins the baggage items and the link blob into one byte array
 * through BaggageUtils and writes it to the buffer. extract reads the buffer back into a blob and
 * baggage items and wraps them in a new DynatraceSpanContext. Failures in either direction are
 * logged as warnings, not thrown.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.BaggageUtils;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.SpanContext;

import java.nio.ByteBuffer;

public class FormatBinary {
	public static void inject(SpanContext spanContext, ByteBuffer carrier, DynatraceSpanContext dsc, byte[] serializedLinkBlob) {

		try {
			// The context's stored baggage count is passed alongside the items to the serializer.
			byte[] serializedBytes = BaggageUtils.serializeBaggageItemsBinary(spanContext.baggageItems(), dsc.getBaggageCount(), serializedLinkBlob);
			// Writing is all or nothing. For example, 40 serialized bytes against 32 remaining
			// leaves the buffer unchanged, with no error. A successful put advances the buffer
			// position by the full length.
			if (serializedBytes.length <= carrier.remaining()) {
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.INFO, "Injecting " + HexUtil.bytesToHexString(serializedLinkBlob));
				}

				carrier.put(serializedBytes);
			}
		} catch (Exception e) {
			OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Error while injecting context", e);
		}
	}

	public static SpanContext extract(ByteBuffer carrier) {
		try {
			BaggageUtils.DeserializedSpanContext deserializedSpanContext = BaggageUtils.deserializeBytes(carrier);
			// A null result means the buffer held no context; the caller gets null.
			if (deserializedSpanContext == null) {
				return null;
			}

			DynatraceSpanContext result = new DynatraceSpanContext(deserializedSpanContext.blob(), deserializedSpanContext.baggageItems());

			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.INFO, "Extracted " + HexUtil.bytesToHexString(deserializedSpanContext.blob()));
				Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
			}

			return result;
		} catch (Exception e) {
			OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Error while extracting context", e);
			return null;
		}
	}
}
