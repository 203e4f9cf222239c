/*
 * Runs a real Ning AsyncHttpClient PUT against a loopback server that answers 207 and echoes the
 * tag header back as the body. The request hooks run on the test thread before executeRequest, so
 * the header is already on the request when it is sent. Status and headers reach the wrapper
 * through the overridden handler callbacks, and onCompleted ends the call on the client's own
 * thread. The echoed body proves the header went out, and the recorded calls show the local link
 * from the call and the path started from it.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.Request;
import com.ning.http.client.Response;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class NingAsyncHttpClientTest {

    @Test
    void executedRequestCarriesTheTagAndTheCompletionEndsTheCall() throws Exception {
        HttpServer server = loopback(207);
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ahc";
            Request request = client.preparePut(url).build();
            AsyncCompletionHandler<Response> handler = new AsyncCompletionHandler<Response>() {
                @Override
                public STATE onStatusReceived(HttpResponseStatus status) throws Exception {
                    // Forwards to the wrapper first and then lets the base class choose the
                    // returned STATE, so the hook sees each status without changing the flow.
                    NingHttpIntrospectionWrapper.CompletionHandlerStatusReceived(this, status);
                    return super.onStatusReceived(status);
                }

                @Override
                public STATE onHeadersReceived(HttpResponseHeaders headers) throws Exception {
                    NingHttpIntrospectionWrapper.CompletionHandlerHeadersReceived(this, headers);
                    return super.onHeadersReceived(headers);
                }

                @Override
                public Response onCompleted(Response response) {
                    // Runs on the client's thread, so it fetches that thread's tag rather than
                    // reusing the test's; it passes -1L and id 62.
                    NingHttpIntrospectionWrapper.CompletionHandlerCompleted(-1L, TraceTagStorage.getOrCreateTraceTag(), 62, this);
                    return response;
                }
            };
            int m = HostCalls.mark();

            long sensors = NingHttpIntrospectionWrapper.ExecuteRequestEnter(-1L, tag, 61, request, handler);
            NingHttpIntrospectionWrapper.ExecuteRequestInsertLink(sensors, tag, request, handler);
            // Waits at most 10 seconds, so a hang fails with a TimeoutException instead of
            // blocking the test.
            Response response = client.executeRequest(request, handler).get(10, TimeUnit.SECONDS);

            List<String> calls = HostCalls.since(m);
            assertEquals(newLink(calls), response.getResponseBody());
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.registerCachedString", "PUT");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 207)");
            assertCall(calls, "CorrelationNative.endPath");
            // The greedy replaceAll keeps only the text after the last " -> ", so "x -> y -> z"
            // leaves "z". That link must then appear between commas in startLocalPath.
            String link = assertCall(calls, "CorrelationNative.createLocalLink").replaceAll(".* -> ", "");
            // the completion continues on the I/O thread from the call's link
            assertCall(calls, "CorrelationNative.startLocalPath", ", " + link + ", ", "I/O worker");
        } finally {
            // The finally block closes the client and stops the server even when an assertion
            // fails.
            client.close();
            server.stop(0);
        }
    }
}
