/*
 * Checks that the Jetty client hook and the JBoss WS hook each put the tag header onto their own
 * request object, with the same value as the link the host recorded. Both tests first start a sub
 * path on the tag with HttpSensor and assert that the start succeeded. The hooks therefore always
 * run on a tag that is already inside a sub path.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JettyAndJBossWsClientTest {

    @Test
    void jettyRequestIsRecordedAndTaggedThroughItsHeaderMethod() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        assertTrue(tag.startSubPath(HttpSensor.get(), 120));
        Request request = new HttpClient().newRequest("http://127.0.0.1:8094/stock?all=1").method("PATCH");
        int m = HostCalls.mark();

        long sensors = JettyHttpIntrospectionWrapper.HttpClientSendEnter(-1L, tag, 121, request);
        // The last argument picks the header route for inserting the link, so the link must then
        // show up in request.getHeaders().
        JettyHttpIntrospectionWrapper.HttpClientSendInsertLink(sensors, tag, request, "header");

        List<String> calls = HostCalls.since(m);
        assertEquals(newLink(calls), request.getHeaders().get("X-dynaTrace"));
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8094/stock");
        assertCall(calls, "CorrelationNative.registerCachedString", "PATCH");
    }

    @Test
    void jbossWsCallGetsTheTagInItsAdditionalHeaders() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        assertTrue(tag.startSubPath(HttpSensor.get(), 122));
        Map<String, String> additionalHeaders = new HashMap<>();
        int m = HostCalls.mark();

        // No enter hook and no sensors value here: the invoke hook gets -1L and the mutable header
        // map, and the tag must land in that map.
        JBossWsHttpIntrospectionWrapper.NettyClientInvoke(-1L, tag, additionalHeaders);

        assertEquals(newLink(HostCalls.since(m)), additionalHeaders.get("X-dynaTrace"));
    }
}
