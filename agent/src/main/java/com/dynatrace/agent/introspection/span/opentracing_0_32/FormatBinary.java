/*
 * Handles the binary propagation form. Baggage items and the link blob are serialized together by
 * `BaggageUtils` and written into the carrier's buffer on inject, then parsed back into a
 * blob-backed `DynatraceSpanContext` on extract. Both methods catch any Exception and log a
 * warning; inject then writes nothing, and extract returns null, so propagation failures do not
 * reach the caller.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.BaggageUtils;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.SpanContext;
import io.opentracing.propagation.BinaryExtract;
import io.opentracing.propagation.BinaryInject;

import java.nio.ByteBuffer;

public class FormatBinary {

    public static void inject(SpanContext spanContext, BinaryInject carrier,
                       DynatraceSpanContext dsc, byte[] serializedLinkBlob) {
        try {
            byte[] serializedBytes = BaggageUtils.serializeBaggageItemsBinary(spanContext.baggageItems(),
                    dsc.getBaggageCount(), serializedLinkBlob);

            // Asks for a buffer of exactly the payload length. Example: a 48-byte payload with 40
            // bytes remaining is skipped without a warning.
            final ByteBuffer buffer = carrier.injectionBuffer(serializedBytes.length);
            if (serializedBytes.length <= buffer.remaining()) { // Nothing is written if the payload doesn't fit
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    // Only the link blob is logged, not the baggage bytes.
                    Logger.logDebug("opentracng", Logger.Padding.INFO, "Injecting " + HexUtil.bytesToHexString(serializedLinkBlob));
                }

                buffer.put(serializedBytes);
            }
        } catch (Exception e) {
            OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Error while injecting context", e);
        }
    }

    public static SpanContext extract(BinaryExtract carrier) {
        try {
            BaggageUtils.DeserializedSpanContext deserializedSpanContext =
                    BaggageUtils.deserializeBytes(carrier.extractionBuffer());

            // Null from the deserializer means no usable context, so the caller starts without a
            // parent.
            if (deserializedSpanContext == null) {
                return null;
            }

            // The result is blob-backed with no headers, so a later inject of it works only for
            // binary formats.
            DynatraceSpanContext result = new DynatraceSpanContext(deserializedSpanContext.blob(),
                    deserializedSpanContext.baggageItems());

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
