/*
 * Sits in front of another output stream and, when the body written to it starts with gzip magic
 * bytes, buffers the compressed body and writes its uncompressed form on flush or close. Incoming
 * bytes first go to a GZIPMagicBytesChecker, which calls back onDetectionCompleted with the bytes
 * seen so far. On a miss those bytes are replayed to the destination, the gzip handling in
 * GzipStreams is deactivated, and later bytes pass straight through. On a hit all further bytes
 * accumulate in the checker's buffer, and the flushed flag decides whether flush must decompress
 * again.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.ControllableStream;
import com.dynatrace.agent.introspection.uem.GzipStreams;
import com.dynatrace.agent.introspection.uem.utils.GZIPMagicBytesChecker;
import com.dynatrace.agent.introspection.uem.utils.GZIPMagicBytesCheckerCallback;

import jakarta.servlet.ServletOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class UncompressingServletOutputStream
extends AbstractUemServletOutputStream
implements ControllableStream, GZIPMagicBytesCheckerCallback
{

	private final AbstractUemServletOutputStream outputStream;
	/**
	 * True when the buffer holds nothing new to decompress; each buffered byte after detection
	 * clears it, and an incomplete gzip body at flush time clears it again.
	 */
	private boolean flushed = false;
	private final boolean debug;
	private final GzipStreams gzipStreams;
	private final GZIPMagicBytesChecker magicBytesChecker;
	private boolean gzipDetected;

	public UncompressingServletOutputStream(AbstractUemServletOutputStream outputStream, GzipStreams gzipStreams, boolean debug)
	{
		super(debug);
		this.outputStream = outputStream;
		this.gzipStreams = gzipStreams;
		this.debug = debug;
		this.magicBytesChecker = new GZIPMagicBytesChecker(this, true, debug);

		if (debug) Logger.logDebug("uem inject","UncompressingServletOutputStream.<init>");
	}

	@Override
	public void write(int theByte)
	throws IOException
	{
		if (DebugFlags.debugUemIntrospectionVerboseJava)
			Logger.logDebugF("uem inject", "UncompressingServletOutputStream.write('%d')", new Object[]{theByte});

		if (magicBytesChecker.isActive())
		{
			magicBytesChecker.feed((byte)theByte);
		}
		else if (gzipDetected)
		{
			magicBytesChecker.getBytes().append((byte)theByte);
			flushed = false;
		}
		else
		{
			outputStream.write(theByte);
		}
	}

	@Override
	public void onDetectionCompleted(ByteBuffer bytes, boolean gzipDetected)
	throws IOException
	{
		//Differ between hit and miss
		this.gzipDetected = gzipDetected;
		// On a hit nothing is written here; output waits for flush or close.
		if (!gzipDetected)
		{
			//Content is not gzip - just pass out the buffered bytes
			deactivate();
			for (int i = 0; i < bytes.length(); i++)
			{
				outputStream.write(bytes.get(i));
			}
		}
	}

	@Override
	public void close()
	throws IOException
	{
		// close flushes only when data is pending, then always closes the destination.
		if (!flushed)
		{
			flush();
			flushed = true;
		}
		outputStream.close();
	}

	@Override
	public void flush()
	throws IOException
	{
		// Each flush decompresses the entire buffered body, so it writes it only if bytes came
		// since the last flush, and only once it is complete.
		boolean written = flushed;
		flushed = true;

		if (debug) Logger.logDebug("uem inject","UncompressingServletOutputStream.flush()");

		if (!written && magicBytesChecker.getBytes() != null && magicBytesChecker.getBytes().length() > 0)
		{
			if (debug) Logger.logDebug("uem inject","UncompressingServletOutputStream.flush() - byteBuffer available");

			// A body that ends early (a flush in the middle of it) is held until a later flush or close.
			ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
			try
			{
				GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(magicBytesChecker.getBytes().getBuffer(true)));
				byte[] buffer = new byte[1024];
				int n;
				while (-1 != (n = gis.read(buffer, 0, buffer.length)))
				{
					if (DebugFlags.debugUemIntrospectionVerboseJava)
						Logger.logDebugF("uem inject", "UncompressingServletOutputStream - write onto '%s' (as string): %s", new Object[]{outputStream.getClass().getName(), new String(buffer, "UTF-8")});
					uncompressed.write(buffer, 0, n);
				}
				uncompressed.writeTo(outputStream);
			}
			catch (EOFException e)
			{
				// A truncated body leaves flushed false, so a later flush or close tries the
				// decompression once more.
				flushed = false;
			}
		}

		// The destination is flushed even when nothing was decompressed.
		outputStream.flush();
	}

	public void deactivate()
	{
		if (debug) Logger.logDebug("uem inject","UncompressingServletOutputStream.deactivate()");
		gzipStreams.deactivate();
	}

	public void flushAndCloseSilently()
	{
		try
		{
			close();
		}
		catch (IOException ex)
		{
			if (debug) Logger.logException(Logger.LogLevel.DEBUG,"uem       ","Exception during UncompressingServletOutputStream.flushAndCloseSilently()",ex);
		}
	}

	@Override
	protected ServletOutputStream getDestination() throws IOException
	{
		return outputStream;
	}

	@Override
	public ServletOutputStream getOriginalServletOutputStream() throws IOException {
		return outputStream;
	}

	@Override
	public boolean flushInternals() throws IOException
	{
		return outputStream.flushInternals();
	}
}
