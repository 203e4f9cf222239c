/*
 * Runs the WebFlux client exchange hooks on a request and a ready-made response, so port 9 is
 * never contacted. The link hook returns a rebuilt ClientRequest that must carry both the tag
 * header and the original "app" attribute. The exit hook wraps the response Mono. Blocking on that
 * Mono yields the 202 status, and the recorded calls must show that status and the end of the
 * path.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import reactor.core.publisher.Mono;

import java.net.URI;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class WebFluxClientTest {

    @Test
    void exchangeSendsARebuiltRequestWithTheTagAndTheResponseEndsTheCall() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        String url = "http://127.0.0.1:9/orders?id=4";
        ClientRequest request = ClientRequest.create(HttpMethod.PATCH, URI.create(url)).attribute("app", "a1").build();
        int m = HostCalls.mark();

        long sensors = WebFluxClientIntrospectionWrapper.ExchangeEnter(-1L, tag, 81, request);
        ClientRequest sent = (ClientRequest) WebFluxClientIntrospectionWrapper.ExchangeInsertLink(sensors, tag, request);
        @SuppressWarnings("unchecked")
        Mono<ClientResponse> response = (Mono<ClientResponse>) WebFluxClientIntrospectionWrapper.ExchangeExit(
                sensors, tag, 81, sent, Mono.just(ClientResponse.create(HttpStatus.ACCEPTED).build()));
        // Cleanup runs after the exit hook has wrapped the Mono and before anything subscribes to
        // it.
        WebFluxClientIntrospectionWrapper.ExchangeExitCleanupState(tag);
        // block subscribes to the Mono that ExchangeExit returned, and its status must still be
        // 202.
        assertEquals(HttpStatus.ACCEPTED, response.block().statusCode());

        List<String> calls = HostCalls.since(m);
        assertEquals(newLink(calls), sent.headers().getFirst("X-dynaTrace"));
        assertEquals("a1", sent.attribute("app").orElse(null));
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:9/orders,");
        assertCall(calls, "CorrelationNative.registerCachedString", "id=4");
        assertCall(calls, "CorrelationNative.registerCachedString", "PATCH");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 202)");
        assertCall(calls, "CorrelationNative.endPath");
    }
}
