/*
 * Holds a trace id and a span id as raw byte arrays, rejecting null for either at construction,
 * and renders each as a hex string through HexUtil for output.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.util.HexUtil;

public class TraceIdAndSpanId {

	private final byte[] traceId;

	private final byte[] spanId;

	public TraceIdAndSpanId(byte[] traceId, byte[] spanId) {
		if (traceId == null) {
			throw new IllegalArgumentException("traceId == null");
		}
		if (spanId == null) {
			throw new IllegalArgumentException("spanId == null");
		}

		// The arrays are kept by reference with no length check, so the byte getters return these
		// same arrays.
		this.traceId = traceId;
		this.spanId = spanId;
	}

	public byte[] getTraceIdBytes() {
		return traceId;
	}

	public String getTraceIdAsHexString() {
		return HexUtil.bytesToHexString(traceId);
	}

	public byte[] getSpanIdBytes() {
		return spanId;
	}

	public String getSpanIdAsHexString() {
		return HexUtil.bytesToHexString(spanId);
	}

	@Override
	public String toString() {
		return "SpanId{" + "traceId=" + getTraceIdAsHexString() + ", spanId=" + getSpanIdAsHexString() + '}';
	}

}
