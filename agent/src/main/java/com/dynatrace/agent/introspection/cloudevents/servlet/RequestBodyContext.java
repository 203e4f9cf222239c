/*
 * Capture state for one request body. The body can be collected as bytes through a
 * LengthLimitingOutputStream or as characters through a LengthLimitingWriter, both capped at the
 * same maxSize. The charset is read from the Content-Type header once, at construction. The length
 * and capturing accessors check the byte stream first, so it wins if both were initialised.
 * dispose unlinks the context from the request and from the recorded input stream.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public class RequestBodyContext {

    private static final ReflectiveInvoker invoker = IncomingHttpCloudEventsSensor.get().getReflectiveInvoker();
    private final Request request;
    private final int maxSize;
    private LengthLimitingOutputStream outputStream;
    private LengthLimitingWriter writer;
    final String charset;

    /**
     * Not written by this class; package-visible so code in the same package can record the stream
     * or reader objects and read progress.
     */
    Object inputStream;
    Object reader;

    boolean isCapturing;
    boolean hasReachedEof;
    boolean hasReadLine;

    public RequestBodyContext(Request request, int maxSize) {
        this.request = request;
        this.maxSize = maxSize;
        String contentType = request.getHeader("Content-Type");
        this.charset = ServletCloudEvents.getCharsetFromContentType(contentType);
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void initOutputStream() {
        outputStream = new LengthLimitingOutputStream(maxSize);
    }

    public void initWriter() {
        writer = new LengthLimitingWriter(maxSize);
    }

    public LengthLimitingOutputStream getOutputStream() {
        return outputStream;
    }

    public LengthLimitingWriter getWriter() {
        return writer;
    }

    public int getBodyLength() {
        if (outputStream != null) {
            return outputStream.size();
        }
        if (writer != null) {
            return writer.size();
        }
        return 0;
    }

    public boolean isCapturing() {
        if (outputStream != null) {
            return outputStream.isCapturing();
        }
        if (writer != null) {
            return writer.isCapturing();
        }
        return false;
    }

    public boolean hasBodyAsString() {
        return writer != null;
    }

    /**
     * Returns null when initOutputStream was never called, so callers must handle a missing byte
     * body.
     */
    public byte[] getBody() {
        if (outputStream == null) {
            return null;
        }
        return outputStream.toByteArray();
    }

    public String getBodyAsString() {
        if (writer == null) {
            return null;
        }
        return writer.toString();
    }

    public void dispose() {
        request.setRequestBodyContext(null);
        if (inputStream != null) {
            // detach the context from the instrumented input stream as well
            setField(inputStream, null);
        }
    }

    /**
     * Writes the context into the dynatraceCloudEventContext field of the given object; null
     * detaches it.
     */
    static void setField(Object ouputStream, RequestBodyContext context) {
        invoker.getField(Object.class, ouputStream, "dynatraceCloudEventContext").set(context);
    }
}
