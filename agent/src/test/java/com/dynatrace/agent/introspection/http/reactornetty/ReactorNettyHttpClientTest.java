/*
 * Checks the hook on the exit of reactor-netty's HttpClient.create(): the client it returns must
 * tag a real POST to a loopback server that answers 205 and echoes the header. The tag gets a sub
 * path before the client is built. The recorded calls must then show a local link, an artificial
 * local path started from it, and the URL, method and status.
 */
package com.dynatrace.agent.introspection.http.reactornetty;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.http.HttpSensor;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import reactor.netty.http.client.HttpClient;

import java.time.Duration;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReactorNettyHttpClientTest {

    @Test
    void createdClientTagsItsRequestsAndEndsTheCallOnTheResponse() throws Exception {
        HttpServer server = loopback(205);
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            assertTrue(tag.startSubPath(HttpSensor.get(), 30));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/reactor";
            int m = HostCalls.mark();

            // where the host hooks the exit of HttpClient.create()
            HttpClient client = (HttpClient) ReactorNettyHttpIntrospectionWrapper.HttpClientCreateExit(HttpClient.create());
            // block waits up to 10 seconds for the body, which is the tag header value the server
            // received.
            String body = client.post().uri(url).responseSingle((response, content) -> content.asString()).block(Duration.ofSeconds(10));

            List<String> calls = HostCalls.since(m);
            assertEquals(newLink(calls), body);
            // The text after the last " -> " of the createLocalLink line is the link, which
            // startArtificialLocalPath must carry between commas.
            String link = assertCall(calls, "CorrelationNative.createLocalLink").replaceAll(".* -> ", "");
            assertCall(calls, "CorrelationNative.startArtificialLocalPath", ", " + link + ", ");
            assertCall(calls, "CorrelationNative.registerCachedString", url);
            assertCall(calls, "CorrelationNative.registerCachedString", "POST");
            assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 205)");
        } finally {
            server.stop(0);
        }
    }
}
