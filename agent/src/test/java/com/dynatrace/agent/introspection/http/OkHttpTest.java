/*
 * Drives the OkHttp introspection wrappers around real calls to a loopback server that answers
 * with a fixed status and echoes the tag header. The synchronous test runs the hooks in order:
 * enter, link, header write, then exit. It checks the Headers object the header hook returns, not
 * the original request. The asynchronous test hooks enqueue on the test thread and calls the
 * callback entry hook inside onResponse on the client's thread. It hands the outcome back through
 * a CompletableFuture, so the assertions run on the test thread.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OkHttpTest {

    @Test
    void executeAddsTheTagToTheWrittenHeadersAndRecordsTheStatus() throws Exception {
        HttpServer server = loopback(202);
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
            Request request = new Request.Builder().url(url).delete().build();
            Call call = new OkHttpClient().newCall(request);
            int m = HostCalls.mark();

            long sensors = OkHttpIntrospectionWrapper.RealCallExecuteEnter(-1L, tag, 51, call);
            OkHttpIntrospectionWrapper.RealCallExecuteInsertLink(sensors, tag);
            OkHttpIntrospectionWrapper.HttpCodecWriteRequestHeadersEnter(sensors, tag);
            // The exit hook takes the request's headers and returns the headers to write; only
            // that returned object must carry the tag, so it is kept as written.
            Headers written = (Headers) OkHttpIntrospectionWrapper.RequestHeadersExit(sensors, tag, request.headers());
            // Unlike the other hooks, this exit hook takes only the tag and no sensors value.
            OkHttpIntrospectionWrapper.HttpCodecWriteRequestHeadersExit(tag);
            try (Response response = call.execute()) {
                // Exit runs inside try-with-resources while the response is still open, and the
                // 202 status it sees must reach setIntAttachmentField.
                OkHttpIntrospectionWrapper.RealCallExecuteExit(sensors, tag, response);
            }

            List<String> calls = HostCalls.since(m);
            assertEquals(newLink(calls), written.get("X-dynaTrace"));
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.registerCachedString", "DELETE");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 202)");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void enqueuedCallIsEndedOnResponseAndTheCallbackContinuesFromItsLink() throws Exception {
        HttpServer server = loopback(203);
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/async";
            Call call = new OkHttpClient().newCall(new Request.Builder().url(url).build());
            CompletableFuture<Boolean> onResponse = new CompletableFuture<>();
            Callback callback = new Callback() {
                @Override
                public void onResponse(Call c, Response response) {
                    // where the host hooks the callback's entry
                    long flags = OkHttpAsyncIntrospectionWrapper.CallbackOnResponseEnter(-1L, TraceTagStorage.getOrCreateTraceTag(), 112, this, response);
                    response.close();
                    // The future holds true only when the hook returned nonzero flags and this
                    // thread's tag now has a sub path started; either one false fails the
                    // assertTrue below.
                    onResponse.complete(flags != 0 && TraceTagStorage.getOrCreateTraceTag().isSubPathStarted());
                }

                @Override
                public void onFailure(Call c, IOException e) {
                    // Failing the future makes get throw the IOException at once instead of
                    // waiting out the 10 second limit.
                    onResponse.completeExceptionally(e);
                }
            };
            int m = HostCalls.mark();

            long sensors = OkHttpAsyncIntrospectionWrapper.RealCallEnqueueEnter(-1L, tag, 111, call);
            // The link is made here, before enqueue, with both the call and its callback; the
            // startLocalPath check below expects this same link.
            OkHttpAsyncIntrospectionWrapper.RealCallEnqueueInsertLink(sensors, tag, call, callback);
            call.enqueue(callback);

            assertTrue(onResponse.get(10, TimeUnit.SECONDS), "the callback runs on a path started from the call's link");
            List<String> calls = HostCalls.since(m);
            // The link is the text after the last " -> " of the createLocalLink line;
            // startLocalPath must carry it between commas and also contain "OkHttp".
            String link = assertCall(calls, "CorrelationNative.createLocalLink").replaceAll(".* -> ", "");
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 203)");
            assertCall(calls, "CorrelationNative.startLocalPath", ", " + link + ", ", "OkHttp");
        } finally {
            server.stop(0);
        }
    }
}
