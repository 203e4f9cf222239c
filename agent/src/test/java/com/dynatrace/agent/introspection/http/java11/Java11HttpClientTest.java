/*
 * Sends a real POST with the JDK HttpClient to a loopback server that answers 201 and echoes the
 * tag header, while calling the sendAsync hooks by hand. One HttpRequestTraceContext goes to the
 * enter, body-handler and exit hooks, tying all three to the same call. The header hook returns
 * HttpHeaders holding the tag, and the test copies that value onto the request it sends. The
 * future awaited is the one the exit hook returns, and the echoed body shows the header reached
 * the server.
 */
package com.dynatrace.agent.introspection.http.java11;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Java11HttpClientTest {

    @Test
    @SuppressWarnings("unchecked")
    void sendAsyncIsTaggedAndEndedWithTheStatus() throws Exception {
        HttpServer server = loopback(201);
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString("x")).build();
            Java11HttpClientIntrospection.HttpRequestTraceContext context = new Java11HttpClientIntrospection.HttpRequestTraceContext();
            int m = HostCalls.mark();

            long sensors = Java11HttpClientIntrospectionWrapper.HttpClientImplSendAsyncEnter(-1L, tag, 21, context, request);
            // The returned handler wraps ofString and is the one the client gets below;
            // HttpResponse.BodyHandler.class is passed alongside it.
            Object handler = Java11HttpClientIntrospectionWrapper.HttpClientImplSendAsyncWrapBodyHandler(sensors, tag, 21, context,
                    HttpResponse.BodyHandlers.ofString(), request, HttpResponse.BodyHandler.class);
            HttpHeaders headers = (HttpHeaders) Java11HttpClientIntrospectionWrapper.HttpRequestHeaders(sensors, tag, request.headers(), HttpHeaders.class);
            // the host would have the client send the tagged headers; the test sends the tag itself
            HttpRequest tagged = HttpRequest.newBuilder(URI.create(url)).header("X-dynaTrace", headers.firstValue("X-dynaTrace").get())
                    .POST(HttpRequest.BodyPublishers.ofString("x")).build();
            // Casting through Object lets the client's future be treated as
            // CompletableFuture<Object>, matching the untyped handler.
            CompletableFuture<Object> future = (CompletableFuture<Object>) (Object) HttpClient.newHttpClient()
                    .sendAsync(tagged, (HttpResponse.BodyHandler<Object>) handler);
            // The exit hook's future replaces the client's, and get waits on that one.
            future = Java11HttpClientIntrospectionWrapper.HttpClientImplSendAsyncExit(sensors, tag, 21, context, future);
            HttpResponse<?> response = (HttpResponse<?>) future.get();

            List<String> calls = HostCalls.since(m);
            assertEquals(newLink(calls), response.body(), "the server got the tag header");
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.registerCachedString", "POST");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 201)");
            assertCall(calls, "CorrelationNative.endPath");
        } finally {
            server.stop(0);
        }
    }
}
