package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.introspection.uem.ByteBuffer;

import java.io.IOException;

/**
 * Invoked once per checker when detection ends; the buffer is null unless bytes were persisted.
 */
public interface GZIPMagicBytesCheckerCallback {

	// this is called if the sequence is found or if it's not
	// a) sequence found
	// b) sequence not found
	void onDetectionCompleted(final ByteBuffer byteBuffer, final boolean success) throws IOException;
}
