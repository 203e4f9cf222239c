/*
 * Compresses everything written through it with GZIP into a wrapped servlet output stream until it
 * is deactivated; after that, bytes go to the wrapped stream uncompressed. Every write, flush and
 * close is routed through getOutputStream, which creates one GZIPOutputStream over the wrapped
 * stream on first use while enabled and reuses it afterwards. deactivate only clears the enabled
 * flag and leaves any compressor already created untouched. flushAndCloseSilently ends the output
 * and swallows IO errors. Non-blocking readiness and write listeners are forwarded to the wrapped
 * stream.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.ControllableStream;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * this output stream is a wrapper for a real output stream that will zip the contents that run through this stream 
 * in-place to the delegated stream.
 * 
 *
 */

public class GZIPServletOutputStream extends ServletOutputStream implements ControllableStream {
	private final OutputStream outer;
	private final boolean debug;
	/**
	 * Starts true and only deactivate changes it, so once it is false it never becomes true again.
	 */
	private boolean enabled = true;
	/**
	 * Null until getOutputStream first runs while enabled.
	 */
	private OutputStream zipper;

	public GZIPServletOutputStream(ServletOutputStream out, boolean debug) {
		this.outer = out;
		this.debug = debug;
		if (debug) {
			Logger.logDebugF("uem inject", "%s.<init>(ServletOutputStream out: %s)", Reflection.getObjectId(this), out);
		}
	}

	@Override
	public void write(int b) throws IOException {
		if(DebugFlags.debugUemIntrospectionVerboseJava) {
			Logger.logDebugF("uem inject", "%s.write(b = %d)", Reflection.getObjectId(this), b);
		}
		getOutputStream().write(b);
	}
	
	@Override
	public void flush() throws IOException {
		if (debug) {
			Logger.logDebugF("uem inject", "%s.flush", Reflection.getObjectId(this));
		}
		getOutputStream().flush();
	}
	
	@Override
	public void close() throws IOException {
		if (debug) {
			Logger.logDebugF("uem inject", "%s.close()", Reflection.getObjectId(this));
		}
		getOutputStream().close();
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) {
			Logger.logDebugF("uem inject", "%s.write(b = '%s')", Reflection.getObjectId(this), new String(b, "UTF-8"));
		}
		getOutputStream().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (DebugFlags.debugUemIntrospectionVerboseJava) {
			ByteBuffer buf = new ByteBuffer(b);
			Logger.logDebugF("uem inject", "%s.write(b = '%s', off = %d, len = %d)", Reflection.getObjectId(this),
					new String(buf.getBuffer(off, len), "UTF-8"), off, len);
		}
		getOutputStream().write(b, off, len);
	}

	/**
	 * Example: the first write while enabled creates the compressor and later calls reuse it;
	 * after deactivate every call returns outer, even if a compressor exists.
	 */
	private OutputStream getOutputStream() throws IOException {
		if (!enabled) {
			// if we are disabled we return the original os instead
			return outer;
		}
		if (zipper == null) {
			zipper = new GZIPOutputStream(outer);
		}
		return zipper;
	}

	@Override
	public void deactivate() {
		enabled = false;
		if (debug) {
			Logger.logDebugF("uem inject", "%s.deactivate()", Reflection.getObjectId(this));
		}
	}

	public void flushAndCloseSilently() {
		if (debug) {
			Logger.logDebugF("uem inject", "%s.flushAndCloseSilently()", Reflection.getObjectId(this));
		}
		try {
			// Both calls go through getOutputStream, so a disabled stream flushes and closes the
			// wrapped stream directly. An enabled stream with no earlier writes still creates a
			// compressor here, and closing a GZIPOutputStream finishes the GZIP data and closes
			// the wrapped stream.
			getOutputStream().flush();
			getOutputStream().close();
		} catch(IOException ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem inject", "Exception during GZIPServletOutputStream.flushAndCloseSilently()", ex);
			}
			// ignore it
		}
	}

	/**
	 * Non-blocking output is the wrapped stream's: readiness and the listener are passed on to it.
	 */
	@Override
	public boolean isReady() {
		// The cast holds because the constructor only accepts a ServletOutputStream for outer.
		return ((ServletOutputStream) outer).isReady();
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		((ServletOutputStream) outer).setWriteListener(writeListener);
	}
}
