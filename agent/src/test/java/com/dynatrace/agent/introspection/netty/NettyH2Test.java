/*
 * Traces an HTTP/2 request from its headers frame to its response, with the two halves running on
 * different threads. The headers hooks run on the test thread for stream 3 and start the path from
 * the request's x-dynatrace value. The response headers and data hooks run in a pool task with
 * that thread's own tag. The only values the two sides share are the handler context and the
 * stream id. Context wraps a real embedded-channel context and adds the tracker field the wrappers
 * are given. The asserts check the path start, the path and query split apart, the method, status
 * 201 and the end of the path.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.EventExecutor;
import org.junit.jupiter.api.Test;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class NettyH2Test {

    /**
     * A handler context with the field the host adds to Netty's context class (which is final and
     * package-private, so this one hands every call on to a real context).
     */
    static final class Context implements ChannelHandlerContext {
        /**
         * Starts null and is declared volatile. The headers hooks and the response hooks reach the
         * same Context instance from two different threads.
         */
        volatile Object dynatraceHttp2RequestTracker;
        /**
         * The context of the embedded channel's first handler. Each method below hands its call to
         * it, so channel, pipeline, executor and writes act on the embedded channel.
         */
        private final ChannelHandlerContext d;

        Context(ChannelHandlerContext d) { this.d = d; }

        public Channel channel() { return d.channel(); }
        public EventExecutor executor() { return d.executor(); }
        public String name() { return d.name(); }
        public ChannelHandler handler() { return d.handler(); }
        public boolean isRemoved() { return d.isRemoved(); }
        public ChannelHandlerContext fireChannelRegistered() { return d.fireChannelRegistered(); }
        public ChannelHandlerContext fireChannelUnregistered() { return d.fireChannelUnregistered(); }
        public ChannelHandlerContext fireChannelActive() { return d.fireChannelActive(); }
        public ChannelHandlerContext fireChannelInactive() { return d.fireChannelInactive(); }
        public ChannelHandlerContext fireExceptionCaught(Throwable t) { return d.fireExceptionCaught(t); }
        public ChannelHandlerContext fireUserEventTriggered(Object e) { return d.fireUserEventTriggered(e); }
        public ChannelHandlerContext fireChannelRead(Object m) { return d.fireChannelRead(m); }
        public ChannelHandlerContext fireChannelReadComplete() { return d.fireChannelReadComplete(); }
        public ChannelHandlerContext fireChannelWritabilityChanged() { return d.fireChannelWritabilityChanged(); }
        public ChannelHandlerContext read() { return d.read(); }
        public ChannelHandlerContext flush() { return d.flush(); }
        public ChannelPipeline pipeline() { return d.pipeline(); }
        public ByteBufAllocator alloc() { return d.alloc(); }
        /**
         * attr and hasAttr are deprecated on Netty's ChannelHandlerContext, hence the suppression
         * on these two delegates.
         */
        @SuppressWarnings("deprecation") public <T> Attribute<T> attr(AttributeKey<T> k) { return d.attr(k); }
        @SuppressWarnings("deprecation") public <T> boolean hasAttr(AttributeKey<T> k) { return d.hasAttr(k); }
        public ChannelFuture bind(SocketAddress a) { return d.bind(a); }
        public ChannelFuture connect(SocketAddress a) { return d.connect(a); }
        public ChannelFuture connect(SocketAddress a, SocketAddress l) { return d.connect(a, l); }
        public ChannelFuture disconnect() { return d.disconnect(); }
        public ChannelFuture close() { return d.close(); }
        public ChannelFuture deregister() { return d.deregister(); }
        public ChannelFuture bind(SocketAddress a, ChannelPromise p) { return d.bind(a, p); }
        public ChannelFuture connect(SocketAddress a, ChannelPromise p) { return d.connect(a, p); }
        public ChannelFuture connect(SocketAddress a, SocketAddress l, ChannelPromise p) { return d.connect(a, l, p); }
        public ChannelFuture disconnect(ChannelPromise p) { return d.disconnect(p); }
        public ChannelFuture close(ChannelPromise p) { return d.close(p); }
        public ChannelFuture deregister(ChannelPromise p) { return d.deregister(p); }
        public ChannelFuture write(Object m) { return d.write(m); }
        public ChannelFuture write(Object m, ChannelPromise p) { return d.write(m, p); }
        public ChannelFuture writeAndFlush(Object m, ChannelPromise p) { return d.writeAndFlush(m, p); }
        public ChannelFuture writeAndFlush(Object m) { return d.writeAndFlush(m); }
        public ChannelPromise newPromise() { return d.newPromise(); }
        public ChannelProgressivePromise newProgressivePromise() { return d.newProgressivePromise(); }
        public ChannelFuture newSucceededFuture() { return d.newSucceededFuture(); }
        public ChannelFuture newFailedFuture(Throwable t) { return d.newFailedFuture(t); }
        public ChannelPromise voidPromise() { return d.voidPromise(); }
    }

    @Test
    void streamStartsThePathFromItsTagAndTheWrittenResponseEndsIt() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // The channel has a single plain inbound adapter, so firstContext is that adapter's
        // context.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        Context ctx = new Context(channel.pipeline().firstContext());
        DefaultHttp2Headers request = new DefaultHttp2Headers();
        // The path pseudo-header carries a query. The asserts expect "/h2/items" and "id=3" to be
        // registered as separate strings.
        request.method("PUT").path("/h2/items?id=3").scheme("https").authority("shop.local:8443");
        // The startPath assert expects this value unchanged.
        request.add("x-dynatrace", "FW4;caller");
        int m = HostCalls.mark();

        // Stream id 3 must match the id given to the write hooks, and serial 71 pairs this enter
        // with the exit that follows.
        long sensors = NettyH2IntrospectionWrapper.Http2FrameListenerOnHeadersEnter(-1L, tag, 71, 5L, ctx, 3, request);
        NettyH2IntrospectionWrapper.Http2FrameListenerOnHeadersExit(tag, 71, ctx, 3, true);
        CompletableFuture.runAsync(() -> { // the response is written on another thread
            // A pool thread's tag from storage, not the request tag: the response is matched to
            // the request only through ctx and stream 3.
            TraceTag writer = TraceTagStorage.getOrCreateTraceTag();
            // The response headers carry status "201", which the asserts expect as an int
            // attachment field.
            NettyH2IntrospectionWrapper.Http2FrameWriterWriteHeadersExit(-1L, writer, ctx, 3, new DefaultHttp2Headers().status("201"), false);
            NettyH2IntrospectionWrapper.Http2DataWriterWriteDataExit(-1L, writer, ctx, 3, true);
        }).get(10, TimeUnit.SECONDS);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "FW4;caller");
        assertCall(calls, "CorrelationNative.registerCachedString", "/h2/items");
        assertCall(calls, "CorrelationNative.registerCachedString", "id=3");
        assertCall(calls, "CorrelationNative.setStringAttachmentField", "PUT");
        // The recorded call text ends with the status as its last argument, hence the match on ",
        // 201)".
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 201)");
        assertCall(calls, "CorrelationNative.endPath");
    }
}
