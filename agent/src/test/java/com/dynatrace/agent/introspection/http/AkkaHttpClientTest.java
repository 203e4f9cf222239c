/*
 * Sends Akka HTTP single requests through the introspection wrapper's calls in the order the host
 * injects them, then checks the host calls recorded during each request. One request goes to a
 * loopback server answering 206. The other goes to a port whose server is already stopped, so the
 * request fails. HostCalls.mark limits each check to the calls made after it.
 */
package com.dynatrace.agent.introspection.http;

import akka.actor.ActorSystem;
import akka.http.javadsl.Http;
import akka.http.javadsl.model.HttpMethods;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AkkaHttpClientTest {

    /** Http.singleRequest with the calls that the host injects around it. */
    @SuppressWarnings("unchecked")
    private static CompletionStage<HttpResponse> singleRequest(ActorSystem system, TraceTag tag, int serialNo, HttpRequest request) {
        // The sensors value returned here is passed into the later calls for the same request.
        long sensors = AkkaHttpClientIntrospectionWrapper.SingleRequestBeforeDefaultEnter(-1L, tag, serialNo, request);
        // The request returned here, not the original, is the one handed to Http.singleRequest.
        HttpRequest sent = (HttpRequest) AkkaHttpClientIntrospectionWrapper.SingleRequestAfterDefaultEnter(sensors, tag, serialNo, request);
        // The call's end is checked after the returned stage completes, so completion of this
        // stage is what ends the call.
        CompletionStage<HttpResponse> stage = (CompletionStage<HttpResponse>) AkkaHttpClientIntrospectionWrapper.JavaSingleRequestExit(
                sensors, tag, serialNo, Http.get(system).singleRequest(sent));
        // Cleanup runs right after the stage is obtained, before any response arrives.
        AkkaHttpClientIntrospectionWrapper.SingleRequestCleanUp(tag, serialNo);
        return stage;
    }

    @Test
    void singleRequestSendsTheTagAndTheResponseEndsTheCall() throws Exception {
        HttpServer server = loopback(206);
        ActorSystem system = ActorSystem.create("client");
        try {
            // Clearing first makes getOrCreateTraceTag return a new tag for this test.
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/akka";
            HttpRequest request = HttpRequest.create(url).withMethod(HttpMethods.DELETE);
            int m = HostCalls.mark();

            CompletionStage<HttpResponse> stage = singleRequest(system, tag, 91, request);
            HttpResponse response = stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
            // Waits up to 5000 ms for the whole entity, so the body can be compared as one string.
            String body = response.entity().toStrict(5000, system).toCompletableFuture().get().getData().utf8String();

            List<String> calls = HostCalls.since(m);
            // The response body must equal the link found in the recorded calls.
            assertEquals(newLink(calls), body);
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.registerCachedString", "DELETE");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 206)");
            assertCall(calls, "CorrelationNative.endPath");
        } finally {
            // Runs whether or not an assertion fails, so no actor system or server is left
            // running.
            system.terminate();
            server.stop(0);
        }
    }

    @Test
    void failedSingleRequestEndsTheCallWithItsException() throws Exception {
        HttpServer server = loopback(200);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/down";
        // Stopping the server after reading its port leaves a URL with nothing listening, so the
        // request fails.
        server.stop(0);
        ActorSystem system = ActorSystem.create("failing");
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            HttpRequest request = HttpRequest.create(url);
            int m = HostCalls.mark();

            CompletionStage<HttpResponse> stage = singleRequest(system, tag, 92, request);
            // The failure reaches the caller as an ExecutionException from the completed future.
            assertThrows(ExecutionException.class, () -> stage.toCompletableFuture().get(10, TimeUnit.SECONDS));

            assertCall(HostCalls.since(m), "CorrelationNative.methodException");
        } finally {
            system.terminate();
        }
    }
}
