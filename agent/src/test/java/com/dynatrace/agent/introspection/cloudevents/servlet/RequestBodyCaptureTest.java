/*
 * Checks that reads through the body hooks copy the request body into a body context, without a
 * servlet container. The context is put on a plain object with the context field, and
 * GetInputStream or GetReader copies it onto the stream or reader. After each real read the
 * matching hook is called with the value read. A full read reaches end of file and dispose clears
 * the stream's field. A skip, or a body over the size limit, ends capture.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * The request body as the application reads it, mirrored through the read hooks into the request's
 * body context (the entry stage has put the context on the request).
 */
class RequestBodyCaptureTest {

    static final long CLOUD_EVENTS_SENSOR = SensorConstants.FLAG_CLOUDEVENTS;

    /** A request class with the field the host adds to it. */
    public static final class InstrumentedRequest {
        /**
         * The hooks find the context through this public field; its name must match the field the
         * host adds.
         */
        public Object dynatraceCloudEventContext;

        public String getHeader(String name) {
            // Only Content-Type is answered; it gives UTF-8 text, and every other header is
            // absent.
            return "Content-Type".equalsIgnoreCase(name) ? "text/plain; charset=UTF-8" : null;
        }
    }

    public static final class InstrumentedStream extends ByteArrayInputStream {
        public Object dynatraceCloudEventContext;

        InstrumentedStream(String body) {
            super(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final class InstrumentedReader extends BufferedReader {
        public Object dynatraceCloudEventContext;

        InstrumentedReader(String body) {
            super(new StringReader(body));
        }
    }

    /**
     * Both Request wrappers wrap the same object, so the context set through the second is the one
     * the first was built for; maxSize is the byte limit of the capture.
     */
    static RequestBodyContext contextOn(InstrumentedRequest request, int maxSize) {
        RequestBodyContext context = new RequestBodyContext(new Request(request), maxSize);
        new Request(request).setRequestBodyContext(context);
        return context;
    }

    @Test
    void streamReadsAreMirroredUpToTheEnd() throws Exception {
        InstrumentedRequest request = new InstrumentedRequest();
        RequestBodyContext context = contextOn(request, 64);
        InstrumentedStream in = new InstrumentedStream("hello world");
        ServletCloudEventsRequestBodyIntrospectionWrapper.GetInputStream(CLOUD_EVENTS_SENSOR, new TraceTag(), request, in);
        // The hook must hand the very context object from the request to the stream, not a copy.
        assertSame(context, in.dynatraceCloudEventContext);

        byte[] buf = new byte[16];
        // read(buf, 3, 5) puts "hello" at buf[3..7], so the hook gets offset 3 and n = 5.
        int n = in.read(buf, 3, 5);
        ServletCloudEventsRequestBodyIntrospectionWrapper.InputStreamReadByteArrayOffsetLength(in, in.dynatraceCloudEventContext, buf, 3, n);
        // The single byte read is the space between the words.
        ServletCloudEventsRequestBodyIntrospectionWrapper.InputStreamReadByte(in, in.dynatraceCloudEventContext, in.read());
        // The next bulk read returns the 5 bytes "world" at the start of buf.
        n = in.read(buf);
        ServletCloudEventsRequestBodyIntrospectionWrapper.InputStreamReadByteArray(in, in.dynatraceCloudEventContext, buf, n);
        // This read gets -1, which the hook takes as the end of the body and which sets
        // hasReachedEof.
        ServletCloudEventsRequestBodyIntrospectionWrapper.InputStreamReadByteArray(in, in.dynatraceCloudEventContext, buf, in.read(buf));

        assertEquals("hello world", new String(context.getBody(), StandardCharsets.UTF_8));
        assertTrue(context.hasReachedEof);
        context.dispose();
        // After dispose the stream no longer points at the context.
        assertEquals(null, in.dynatraceCloudEventContext);
    }

    @Test
    void skipOrLimitStopsCapture() throws Exception {
        InstrumentedRequest request = new InstrumentedRequest();
        RequestBodyContext context = contextOn(request, 64);
        InstrumentedReader reader = new InstrumentedReader("a\nb\n");
        ServletCloudEventsRequestBodyIntrospectionWrapper.GetReader(CLOUD_EVENTS_SENSOR, new TraceTag(), request, reader);
        // readLine returns "a" without its line end, yet the captured body reads "a\n", so the
        // line hook adds the line end back.
        ServletCloudEventsRequestBodyIntrospectionWrapper.ReaderReadLine(reader, reader.dynatraceCloudEventContext, reader.readLine());
        assertEquals("a\n", context.getBodyAsString());
        // After a skip the context stops capturing, since skipped characters never pass through a
        // hook.
        ServletCloudEventsRequestBodyIntrospectionWrapper.ReaderSkip(reader, reader.dynatraceCloudEventContext);
        assertFalse(context.isCapturing());

        InstrumentedRequest small = new InstrumentedRequest();
        // A limit of 4 bytes with a 5-byte body: the first bulk read goes over it.
        RequestBodyContext limited = contextOn(small, 4);
        InstrumentedStream in = new InstrumentedStream("hello");
        ServletCloudEventsRequestBodyIntrospectionWrapper.GetInputStream(CLOUD_EVENTS_SENSOR, new TraceTag(), small, in);
        byte[] buf = new byte[8];
        ServletCloudEventsRequestBodyIntrospectionWrapper.InputStreamReadByteArray(in, in.dynatraceCloudEventContext, buf, in.read(buf));
        assertFalse(limited.isCapturing());
        // Going over the limit drops what was captured too, so the length is 0 rather than 4.
        assertEquals(0, limited.getBodyLength());
    }
}
