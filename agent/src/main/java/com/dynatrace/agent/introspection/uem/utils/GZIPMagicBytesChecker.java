/*
 * Detects a GZIP stream from its first bytes. Bytes are fed one at a time and compared in order
 * with a four-byte header, and the first mismatch or the complete match ends detection with a
 * single callback. Optionally each fed byte is kept in a ByteBuffer that is passed to the callback
 * and returned by getBytes. After detection, further bytes are neither checked nor stored.
 */
package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;

import java.io.IOException;

public class GZIPMagicBytesChecker {

	private static final String LOGGING_PREFIX = "uem       ";

	// GZIP header: magic number 0x1f 0x8b, compression method 0x08 (deflate), flags 0x00
	private static final byte[] GZIP_MAGIC_BYTES = new byte[] { (byte) 0x1f, (byte) 0x8b, 0x08, 0x00 };

	private final GZIPMagicBytesCheckerCallback callback;

	// set to false once the detection has completed and the callback was invoked
	private boolean active = true;

	/**
	 * Number of header bytes matched so far, which is also the index of the next expected byte;
	 * the fourth match ends detection, so the index never goes out of range.
	 */
	private int count = 0;
	private final ByteBuffer byteBuffer;
	private final boolean debug;

	public GZIPMagicBytesChecker(final GZIPMagicBytesCheckerCallback callback, final boolean persistBytes,
			final boolean debug) {
		this.callback = callback;
		this.debug = debug;

		if (persistBytes) {
			this.byteBuffer = new ByteBuffer();
		} else {
			this.byteBuffer = null;
		}
	}

	public void feed(final byte[] b, final int off, final int len) throws IOException {

		if (b == null) {
			// nothing to do here
			return;
		}

		// The off + len < 0 test catches int overflow of the sum.
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
			// edge cases, ignore the call
			return;
		}

		if (len == 0) {
			return;
		}

		for (int i = 0; i < len; i++) {
			feed(b[off + i]);
		}
	}

	public void feed(final byte symbol) throws IOException {

		if (!this.active) {
			return;
		}

		if (this.debug) {
			Logger.logDebugF(LOGGING_PREFIX, "GZIPMagicBytesChecker.feed('%s')", String.valueOf(symbol));
		}

		if (this.byteBuffer != null) {
			this.byteBuffer.append(symbol);
		}

		// Example: the bytes 0x1f, 0x8b, 0x00 fail at the third byte, so the callback gets false
		// with three bytes buffered; a header whose flags byte is nonzero is likewise reported as
		// not GZIP.
		if (symbol != GZIP_MAGIC_BYTES[this.count]) {
			fireCallback(false);
		} else {
			this.count++;

			if (this.count == GZIP_MAGIC_BYTES.length) {
				fireCallback(true);
			}
		}

	}

	private void fireCallback(final boolean gzipDetected) throws IOException {
		// Cleared before the callback runs, so bytes fed from inside the callback are ignored.
		this.active = false;

		if (this.debug) {
			Logger.logDebugF(LOGGING_PREFIX, "GZIPMagicBytesChecker.onDetectionCompleted(gzipDetected: '%b')",
					gzipDetected);

			if (!gzipDetected) {
				// log persisted bytes if it's not a GZIP-stream
				if (this.byteBuffer != null) {
					Logger.logDebugF(LOGGING_PREFIX, "bytes persisted so far: %s", this.byteBuffer);
				}
			}
		}

		this.callback.onDetectionCompleted(this.byteBuffer, gzipDetected);
	}

	public boolean isActive() {
		return this.active;
	}

	public ByteBuffer getBytes() {
		return this.byteBuffer;
	}
}
