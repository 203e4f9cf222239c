/*
 * Stands in front of another AbstractUemServletOutputStream and inflates a gzip body before
 * passing it on. Written bytes go first to a GZIPMagicBytesChecker, which reports through
 * onDetectionCompleted whether the start of the body is gzip. If it is not, gzipStreams is
 * deactivated, the held bytes are replayed, and bytes written afterwards go straight to the
 * wrapped stream. If it is gzip, later bytes join the checker's buffer, and flush inflates that
 * buffer and writes the result on. close flushes once if data is pending and then closes the
 * wrapped stream.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.ControllableStream;
import com.dynatrace.agent.introspection.uem.GzipStreams;
import com.dynatrace.agent.introspection.uem.utils.GZIPMagicBytesChecker;
import com.dynatrace.agent.introspection.uem.utils.GZIPMagicBytesCheckerCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletOutputStream;

public class UncompressingServletOutputStream
    extends AbstractUemServletOutputStream
    implements ControllableStream, GZIPMagicBytesCheckerCallback
{
    private final AbstractUemServletOutputStream outputStream;

    /**
     * True when no bytes have arrived since the last flush attempt. write clears it for buffered
     * gzip bytes, and flush sets it before working or clears it again when the body is still
     * incomplete.
     */
    private boolean flushed = false;

    private final boolean                        debug;
    private final GzipStreams                    gzipStreams;
    private final GZIPMagicBytesChecker          magicBytesChecker;
    /**
     * Stays false until onDetectionCompleted reports gzip; while it is false and detection is
     * over, write forwards each byte without buffering.
     */
    private boolean                              gzipDetected;

    public UncompressingServletOutputStream(AbstractUemServletOutputStream outputStream, GzipStreams gzipStreams, boolean debug)
    {
        super(debug);
        this.outputStream = outputStream;
        this.gzipStreams = gzipStreams;
        this.debug = debug;
        // Passing this registers the stream as the checker's callback, so detection results arrive
        // in onDetectionCompleted.
        this.magicBytesChecker = new GZIPMagicBytesChecker(this, true, debug);
        if (debug)
        {
            Logger.logDebug("uem inject", "UncompressingServletOutputStream.<init>");
        }
    }

    public void write(int theByte) throws IOException
    {
        if (DebugFlags.debugUemIntrospectionVerboseJava)
        {
            Logger.logDebugF("uem inject", "UncompressingServletOutputStream.write('%d')", theByte);
        }
        if (magicBytesChecker.isActive())
        {
            magicBytesChecker.feed((byte)theByte);
        }
        else if (gzipDetected)
        {
            // The byte is buffered rather than written, because the gzip body can only be inflated
            // from its start. Clearing flushed makes the next flush or close process it.
            magicBytesChecker.getBytes().append((byte)theByte);
            flushed = false;
        }
        else
        {
            outputStream.write(theByte);
        }
    }

    /**
     * The bytes gathered during detection are replayed to the wrapped stream in order, but only
     * for a non-gzip body. For a gzip body they stay in the checker's buffer for flush to inflate.
     */
    public void onDetectionCompleted(ByteBuffer bytes, boolean gzipDetected) throws IOException
    {
        this.gzipDetected = gzipDetected;
        if (!gzipDetected)
        {
            deactivate();
            for (int i = 0; i < bytes.length(); i++)
            {
                outputStream.write((int)bytes.get(i));
            }
        }
    }

    public void close() throws IOException
    {
        if (!flushed)
        {
            //cause exceptions thrown in flush to propagate on closing the stream, too
            flush();
            flushed = true;
        }
        // The wrapped stream is closed even when nothing was pending, but it is not reached if
        // flush throws.
        outputStream.close();
    }

    public void flush() throws IOException
    {
        // flushed is set before the work starts, so close does not flush again even when this call
        // throws. The body is written only if bytes came since the last flush.
        boolean written = flushed;
        flushed = true;

        if (debug)
        {
            Logger.logDebug("uem inject", "UncompressingServletOutputStream.flush()");
        }

        //flush byteBuffer to outputStream if it contains any content
        if (!written && magicBytesChecker.getBytes() != null && magicBytesChecker.getBytes().length() > 0)
        {
            if (debug)
            {
                Logger.logDebug("uem inject", "UncompressingServletOutputStream.flush() - byteBuffer available");
            }
            // The whole buffered body is inflated in one pass and written once it is complete; a
            // body that ends early (a flush in the middle of it) is held until a later flush or
            // close, and an invalid gzip body makes GZIPInputStream throw at this point.
            ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
            try
            {
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(magicBytesChecker.getBytes().getBuffer(true)));
                byte[]          buffer = new byte[1024];
                int             n;
                while (-1 != (n = gis.read(buffer, 0, buffer.length)))
                {
                    if (DebugFlags.debugUemIntrospectionVerboseJava)
                    {
                        Logger.logDebugF("uem inject", "UncompressingServletOutputStream - write onto '%s' (as string): %s",
                            outputStream.getClass().getName(), new String(buffer, "UTF-8"));
                    }
                    uncompressed.write(buffer, 0, n);
                }
                uncompressed.writeTo(outputStream);
            }
            catch (EOFException e)
            {
                // Clearing the flag makes a later flush or close try the whole buffer again once
                // more bytes have arrived.
                flushed = false;
            }
        }

        //always flush wrapped stream, do not return in between
        outputStream.flush();
    }

    /**
     * Turns off the shared GzipStreams. This class calls it once a body proves not to be gzip.
     */
    public void deactivate()
    {
        if (debug)
        {
            Logger.logDebug("uem inject", "UncompressingServletOutputStream.deactivate()");
        }
        gzipStreams.deactivate();
    }

    /**
     * Only IOException is absorbed and logged at debug level; runtime exceptions from flush or
     * close still propagate.
     */
    public void flushAndCloseSilently()
    {
        try
        {
            close();
        }
        catch (IOException ex)
        {
            if (debug)
            {
                Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "Exception during UncompressingServletOutputStream.flushAndCloseSilently()", ex);
            }
        }
    }

    @Override
    protected ServletOutputStream getDestination() throws IOException
    {
        return outputStream;
    }

    /**
     * Returns the same stream as getDestination, the one passed to the constructor, and not any
     * inflating layer.
     */
    public ServletOutputStream getOriginalServletOutputStream() throws IOException
    {
        return outputStream;
    }

    /**
     * The wrapped stream's result is returned unchanged, so this layer adds nothing to the
     * decision.
     */
    public boolean flushInternals() throws IOException
    {
        return outputStream.flushInternals();
    }
}
