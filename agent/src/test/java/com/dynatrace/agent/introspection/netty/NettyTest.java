/*
 * Traces an HTTP/1.1 request on a Netty channel: the received request starts a path from its
 * X-dynaTrace header, and encoding the response records its status and ends the path. Channel adds
 * to an embedded channel the tracker field that the hooks are given along with the channel. The
 * mask from the request enter is passed to every later hook.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class NettyTest {

    /** A channel as the host leaves it: with the field it adds to Netty channel classes. */
    static final class Channel extends EmbeddedChannel {
        volatile Object dynatraceRequestTracker;
    }

    @Test
    void incomingRequestStartsThePathFromItsTagAndRecordsTheResponse() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        Channel channel = new Channel();
        // The URI carries a query, but only the path "/cart/add" is asserted as a registered
        // string.
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/cart/add?item=5");
        request.headers().set("Host", "shop.local:8443").set("X-dynaTrace", "FW4;caller");
        int m = HostCalls.mark();

        // The channel and its own pipeline are passed together, with serial 71, and the last
        // argument false.
        long sensors = NettyIntrospectionWrapper.HttpRequestReceivedEnter(-1L, tag, 71, 5L, channel, channel.pipeline(), request, false);
        NettyIntrospectionWrapper.HttpRequestReceivedExit(sensors, tag, channel, false);
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONFLICT);
        // Tracing headers are set on the response before it is encoded, the same order in which a
        // server fills the headers and then writes.
        NettyIntrospectionWrapper.SetTracingResponseHeaders(sensors, tag, response);
        // Encoding the response is the last hook here, and the asserts expect the path to end
        // after it.
        NettyIntrospectionWrapper.EncodeHttpResponse(sensors, tag, channel, response, false, true);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "FW4;caller");
        assertCall(calls, "CorrelationNative.registerCachedString", "/cart/add");
        assertCall(calls, "CorrelationNative.setStringAttachmentField", "POST");
        // HttpResponseStatus.CONFLICT is status 409, which ends the recorded int-field call.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 409)");
        assertCall(calls, "CorrelationNative.endPath");
    }
}
