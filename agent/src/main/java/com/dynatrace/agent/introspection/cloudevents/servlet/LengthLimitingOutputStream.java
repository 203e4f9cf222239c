/*
 * Captures bytes into an in-memory buffer up to a fixed maximum. The first write that would exceed
 * the limit discards everything captured so far and turns capturing off for good, so callers end
 * up with a complete body or an empty one. Each write checks the flag first, then the limit,
 * before appending.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LengthLimitingOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final int maxSize;
    private boolean isCapturing = true;

    public LengthLimitingOutputStream(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void write(int b) {
        if (!isCapturing) {
            return;
        }
        // A write that would pass maxSize is dropped whole rather than truncated. For example,
        // with maxSize 4 and 3 bytes held, writing 2 bytes stops capture and empties the buffer.
        if (out.size() + 1 > maxSize) {
            stopCapturingLimitReached();
            return;
        }
        out.write(b);
    }

    public void write(byte[] b) throws IOException {
        if (!isCapturing) {
            return;
        }
        if (out.size() + b.length > maxSize) {
            stopCapturingLimitReached();
            return;
        }
        out.write(b);
    }

    public void write(byte[] b, int off, int len) {
        if (!isCapturing) {
            return;
        }
        if (out.size() + len > maxSize) {
            stopCapturingLimitReached();
            return;
        }
        out.write(b, off, len);
    }

    private void stopCapturingLimitReached() {
        if (DebugFlags.debugCloudEventsIncomingHttpJava) {
            Logger.logDebug("cloudevent", Logger.Padding.ABORT, "Stop capturing of body (exceeded max length)");
        }
        stopCapturing();
    }

    /**
     * Also callable from outside to abort capture; it clears the buffer, so size() then returns 0
     * and toByteArray() an empty array.
     */
    public void stopCapturing() {
        isCapturing = false;
        out.reset();
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    /**
     * Each char goes through write(int), and ByteArrayOutputStream keeps only the low 8 bits of
     * it. A null value is written as the four characters "null", and the limit is checked per
     * character.
     */
    public void print(String value) {
        if (value == null) {
            value = "null";
        }
        int len = value.length();
        for (int i = 0; i < len; i++) {
            write(value.charAt(i));
        }
    }
}
