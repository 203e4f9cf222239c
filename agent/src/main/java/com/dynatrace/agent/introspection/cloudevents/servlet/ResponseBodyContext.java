/*
 * Capture state for the body a response writes. Bytes go to a LengthLimitingOutputStream, while
 * characters go through a PrintWriter that wraps a LengthLimitingWriter, both capped at maxSize.
 * The init methods must run before the matching body getter. dispose only clears the context field
 * on the response.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.PrintWriter;

public class ResponseBodyContext {

    private static final ReflectiveInvoker invoker = IncomingHttpCloudEventsSensor.get().getReflectiveInvoker();

    private final Response response;
    private final int maxSize;
    /* package */ boolean isCapturingOutput;

    private LengthLimitingOutputStream outputStream;
    private LengthLimitingWriter writer;
    private PrintWriter printWriter;

    /**
     * Starts at -1 and is not changed in this class.
     */
    long contentLength = -1;

    public ResponseBodyContext(Response response, int maxSize) {
        this.response = response;
        this.maxSize = maxSize;
    }

    public void dispose() {
        response.setResponseBodyContext(null);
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
     * initOutputStream must have run first; otherwise outputStream is null and this throws
     * NullPointerException.
     */
    public byte[] getBody() {
        return outputStream.toByteArray();
    }

    public String getBodyAsString() {
        // Flushes the PrintWriter so everything it has not yet passed on reaches writer before the
        // text is read; initWriter must have run first.
        printWriter.flush();
        return writer.toString();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void initOutputStream() {
        outputStream = new LengthLimitingOutputStream(maxSize);
    }

    public void initWriter() {
        writer = new LengthLimitingWriter(maxSize);
        printWriter = new PrintWriter(writer);
    }

    public LengthLimitingOutputStream getOutputStream() {
        return outputStream;
    }

    public PrintWriter getWriter() {
        return printWriter;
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

    static void setField(Object ouputStream, ResponseBodyContext context) {
        invoker.getField(Object.class, ouputStream, "dynatraceCloudEventContext").set(context);
    }

    /**
     * Looked up on every call rather than cached, so it reflects the Content-Type header at the
     * moment of the call.
     */
    public String getCharset() {
        String contentType = response.getHeader("Content-Type");
        return ServletCloudEvents.getCharsetFromContentType(contentType);
    }

}
