/*
 * Checks the Apache HttpClient 5 async sensor against a loopback server that answers 201 and
 * echoes the tag header it receives. The hooks are called by hand in the client's order. First
 * come doExecute with its future and context, then the request channel's enter, link insertion,
 * call start and exit, then the stream handler's header and data-end hooks. The request is then
 * sent for real, so the server's echo shows the tag was written into the request. The handler
 * hooks then record the response status and end the path.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;
import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.concurrent.BasicFuture;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.agent.introspection.http.ApacheAsyncHttp5xIntrospectionWrapper.*;
import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ApacheAsyncHttpClient5Test {

    /** The future of doExecute, with the field the host adds to it. */
    static final class TracedFuture extends BasicFuture<SimpleHttpResponse> {
        Object dynatraceTraceContext;

        TracedFuture() {
            // BasicFuture takes a completion callback; null means none is notified.
            super(null);
        }
    }

    @Test
    void sentRequestCarriesTheTagAndTheResponseEndsTheCall() throws Exception {
        HttpServer server = loopback(201);
        CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();
        client.start();
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
            SimpleHttpRequest request = SimpleHttpRequest.create("POST", url);
            HttpClientContext context = HttpClientContext.create();
            TracedFuture future = new TracedFuture();
            int m = HostCalls.mark();

            CloseableHttpAsyncClientDoExecute(-1L, tag, future, context);
            long sensors = RequestChannelSendRequestEnter(-1L, tag, 21, request);
            // The link goes into the request's headers here, before the real send below, so the
            // echoed body can be compared with it.
            RequestChannelSendRequestInsertLink(sensors, tag, context);
            RequestChannelSendRequestPrepareAndStartAsyncCall(sensors, tag, request, context);
            RequestChannelSendRequestExit(sensors, tag, request, context);
            CloseableHttpAsyncClientDoExecuteExit(-1L, tag);
            // Sending happens after the request-side hooks. The 10 second limit keeps a stuck
            // server from hanging the test.
            SimpleHttpResponse response = client.execute(request, context, null).get(10, TimeUnit.SECONDS);
            // The header hook gets the real response, which supplies the 201 status field asserted
            // below.
            ClientHttp1StreamHandlerConsumeHeaderEnter(sensors, tag, response, context);
            ClientHttp1StreamHandlerConsumeHeaderExit(sensors, tag);
            ClientHttp1StreamHandlerDataEndEnter(sensors, tag, context);
            ClientHttp1StreamHandlerDataEndExit(sensors, tag);

            List<String> calls = HostCalls.since(m);
            // the server echoes the tag header it received
            assertEquals(newLink(calls), response.getBodyText());
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.registerCachedString", "POST");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 201)");
            assertCall(calls, "CorrelationNative.endPath");
            // the future also carries the trace context, for a later cancel
            assertNotNull(future.dynatraceTraceContext);
        } finally {
            // Closing the client and the server in finally frees the port and the I/O threads even
            // when an assertion fails.
            client.close();
            server.stop(0);
        }
    }
}
