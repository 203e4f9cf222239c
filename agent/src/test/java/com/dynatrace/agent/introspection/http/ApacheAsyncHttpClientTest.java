/*
 * Checks the Apache HttpAsyncClient 4.1 sensor, which ties each exchange to its handler object. A
 * prepared request gets a link header and runs on an artificial path below a local link of the
 * caller's path. A received response followed by a failure ends that path with the status seen and
 * an exception. The second test prepares two exchanges and lets the first fail on the I/O thread.
 * It then checks that the second exchange's response callback starts its local path from the
 * second call's link, not from the failed one.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

import java.net.SocketTimeoutException;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ApacheAsyncHttpClientTest {

    @Test
    void failedExchangeEndsTheArtificialPathWithTheStatusSeenSoFar() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        HttpHost host = new HttpHost("127.0.0.1", 8091, "http");
        HttpPut request = new HttpPut("/profile");
        Object handler = new Object(); // the exchange handler: only its identity is used
        int m = HostCalls.mark();

        // Enter, link insertion and exit take the same host, request and handler, and the flags
        // from enter go to the next two hooks.
        long sensors = ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareEnter41(-1L, tag, 91, host, request, handler);
        ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareInsertLink41(sensors, tag, host, request, handler);
        ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareExit41(sensors, tag, host, request, handler);
        // The response and failure hooks take only the handler, which ties them back to the call
        // prepared above. The 502 is recorded before the timeout ends the path.
        ApacheAsyncHttpIntrospectionWrapper.ClientExecResponseReceivedEnter41(
                new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway"), handler);
        ApacheAsyncHttpIntrospectionWrapper.ClientExchangeHandlerFailedEnter41(handler, new SocketTimeoutException("read timed out"));

        List<String> calls = HostCalls.since(m);
        // The X-dynaTrace header on the request holds exactly the new link's text.
        assertEquals(newLink(calls), request.getFirstHeader("X-dynaTrace").getValue());
        // the call's own path hangs below a local link of the caller's path, which allows 4 paths from it
        assertCall(calls, "CorrelationNative.createLocalLink", ", 4)");
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8091/profile");
        assertCall(calls, "CorrelationNative.registerCachedString", "PUT");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 502)");
        assertCall(calls, "CorrelationNative.methodException");
        assertCall(calls, "CorrelationNative.endPath");
    }

    @Test
    void callbackOfAnExchangeRunsUnderItsOwnCallAfterAnEarlierExchangeFailed() {
        HttpHost host = new HttpHost("127.0.0.1", 8092, "http");
        Object first = new Object();
        Object second = new Object();
        // Each prepare clears the tag storage, so the two exchanges come from separate caller
        // paths.
        prepare(host, new HttpGet("/first"), first);
        // A mark between the two prepares makes the createLocalLink found below belong to the
        // second exchange.
        int m = HostCalls.mark();
        prepare(host, new HttpGet("/second"), second);
        String link = assertCall(HostCalls.since(m), "CorrelationNative.createLocalLink");
        // The link id is the text after "-> " in the logged call.
        String secondLink = link.substring(link.lastIndexOf("-> ") + 3);

        // the I/O dispatcher thread: the first exchange gets its response, then fails; then the second one answers
        TraceTagStorage.clear();
        TraceTag io = TraceTagStorage.getOrCreateTraceTag();
        // The first exchange's response and failure run on the same io tag that handles the second
        // exchange next.
        ApacheAsyncHttpIntrospectionWrapper.ClientExchangeHandlerResponseReceivedEnter(-1L, io, first);
        ApacheAsyncHttpIntrospectionWrapper.ClientExchangeHandlerFailedEnter41(first, new SocketTimeoutException("read timed out"));
        m = HostCalls.mark();
        ApacheAsyncHttpIntrospectionWrapper.ClientExchangeHandlerResponseReceivedEnter(-1L, io, second);
        // The response consumer hook takes no handler, so its path must come from the exchange
        // entered just before it on this tag.
        ApacheAsyncHttpIntrospectionWrapper.ResponseConsumerResponseReceivedEnter(-1L, io, 95);

        // the second exchange's callback hangs below the second call's link
        assertCall(HostCalls.since(m), "CorrelationNative.startLocalPath", ", " + secondLink + ", true,");
    }

    /**
     * Runs the three prepare hooks for one exchange on a fresh tag, keyed by the handler object.
     */
    private static void prepare(HttpHost host, HttpGet request, Object handler) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        long sensors = ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareEnter41(-1L, tag, 93, host, request, handler);
        ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareInsertLink41(sensors, tag, host, request, handler);
        ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareExit41(sensors, tag, host, request, handler);
    }
}
