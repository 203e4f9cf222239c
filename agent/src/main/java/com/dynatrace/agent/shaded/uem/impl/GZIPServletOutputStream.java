/*
 * Gzip-compresses writes into the wrapped servlet stream while enabled, and passes writes through
 * uncompressed after deactivate(). Every write, flush and close goes through getOutputStream, so
 * each call picks its target from the current flag. That method creates the compressor on the
 * first call made while enabled. Verbose logging decodes written bytes as UTF-8 for display only.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.ControllableStream;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Servlet output stream that gzips the written data into the wrapped stream until it is deactivated.
 */
public class GZIPServletOutputStream extends ServletOutputStream implements ControllableStream {
	/**
	 * Wrapped stream; declared as OutputStream but always a ServletOutputStream, which isReady and
	 * setWriteListener rely on when they cast it.
	 */
	private final OutputStream outer;
	private final boolean debug;
	/**
	 * Cleared by deactivate and never set again, so compression cannot be switched back on.
	 */
	private boolean enabled = true;
	/**
	 * Null until the first call made while enabled; once deactivated, calls bypass it.
	 */
	private OutputStream zipper;

	public GZIPServletOutputStream(ServletOutputStream outer, boolean debug) {
		this.outer = outer;
		this.debug = debug;

		if (debug) Logger.logDebugF("uem inject", "%s.<init>(ServletOutputStream out: %s)", new Object[]{Reflection.getObjectId(this), outer});
	}

	@Override
	public void write(int b) throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) {
			Logger.logDebugF("uem inject", "%s.write(b = %d)", new Object[]{Reflection.getObjectId(this), Integer.valueOf(b)});
		}
		getOutputStream().write(b);
	}

	@Override
	public void flush() throws IOException {
		if (debug) Logger.logDebugF("uem inject", "%s.flush", new Object[]{Reflection.getObjectId(this)});
		getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		if (debug) Logger.logDebugF("uem inject", "%s.close()", new Object[]{Reflection.getObjectId(this)});
		getOutputStream().close();
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) {
			Logger.logDebugF("uem inject", "%s.write(b = '%s')", new Object[]{Reflection.getObjectId(this), new String(b, "UTF-8")});
		}
		getOutputStream().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) {
			ByteBuffer buf = new ByteBuffer(b);
			Logger.logDebugF("uem inject", "%s.write(b = '%s', off = %d, len = %d)", new Object[]{Reflection.getObjectId(this), new String(buf.getBuffer(off, len), "UTF-8"), Integer.valueOf(off), Integer.valueOf(len)});
		}
		getOutputStream().write(b, off, len);
	}

	private OutputStream getOutputStream() throws IOException {
		if (!enabled) return outer;
		if (zipper == null) {
			// Constructing GZIPOutputStream writes the gzip header to outer at once, before any
			// payload byte.
			zipper = new GZIPOutputStream(outer);
		}
		return zipper;
	}

	public void deactivate() {
		// Only the flag changes; the compressor is left as it is and later calls go straight to
		// outer.
		this.enabled = false;

		if (debug) {
			Logger.logDebugF("uem inject", "%s.deactivate()", new Object[]{Reflection.getObjectId(this)});
		}
	}

	public void flushAndCloseSilently() {
		if (debug) {
			Logger.logDebugF("uem inject", "%s.flushAndCloseSilently()", new Object[]{Reflection.getObjectId(this)});
		}
		try {
			// While enabled this targets the compressor, creating one if none exists yet; closing
			// a GZIPOutputStream writes the gzip trailer and closes outer, so with no prior writes
			// an empty gzip stream results.
			getOutputStream().flush();
			getOutputStream().close();
		} catch (IOException ex) {
			// exceptions are ignored here, only logged in debug mode
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem inject", "Exception during GZIPServletOutputStream.flushAndCloseSilently()", ex);
			}
		}
	}

	/**
	 * Non-blocking output is the wrapped stream's: readiness and the listener are passed on to it.
	 */
	@Override
	public boolean isReady() {
		return ((ServletOutputStream) outer).isReady();
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		((ServletOutputStream) outer).setWriteListener(writeListener);
	}
}
