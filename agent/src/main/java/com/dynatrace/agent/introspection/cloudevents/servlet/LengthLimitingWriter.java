/*
 * Character counterpart of the byte stream: a Writer that appends into a StringBuilder until an
 * append would exceed maxSize. At that point it logs when the debug flag is set, clears the buffer
 * and ignores all later writes. flush and close do nothing, because the text stays in memory and
 * is read back through toString.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.io.IOException;
import java.io.Writer;

public class LengthLimitingWriter extends Writer {

    private final StringBuilder out = new StringBuilder();
    private final int maxSize;
    private boolean isCapturing = true;

    public LengthLimitingWriter(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    @Override
    public void write(String str) {
        if (!isCapturing) {
            return;
        }
        // The limit counts chars, not bytes. With maxSize 10 and 8 chars held, write("abc") stops
        // capture because 8 + 3 > 10, and the 8 chars already held are discarded.
        if (out.length() + str.length() > maxSize) {
            stopCapturing();
            return;
        }
        out.append(str);
    }

    @Override
    public void write(String str, int off, int len) {
        if (!isCapturing) {
            return;
        }
        if (out.length() + len > maxSize) {
            stopCapturing();
            return;
        }
        // StringBuilder.append(CharSequence, start, end) takes an end index, hence off + len.
        out.append(str, off, off + len);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        if (!isCapturing) {
            return;
        }
        if (out.length() + len > maxSize) {
            stopCapturing();
            return;
        }
        out.append(cbuf, off, len);
    }

    @Override
    public void write(int c) {
        if (!isCapturing) {
            return;
        }
        if (out.length() + 1 > maxSize) {
            stopCapturing();
            return;
        }
        out.append((char) c);
    }

    /**
     * Unlike the byte variant, this logs the limit message even when capture is stopped explicitly
     * rather than by the limit.
     */
    public void stopCapturing() {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
            Logger.logDebug("cloudevent", Logger.Padding.ABORT, "Stop capturing of body (exceeded max length)");
        }
        isCapturing = false;
        out.setLength(0);
    }

    @Override
    public void flush() throws IOException {}

    @Override
    public void close() throws IOException {}

    public int size() {
        return out.length();
    }

    @Override
    public String toString() {
        return out.toString();
    }

}
