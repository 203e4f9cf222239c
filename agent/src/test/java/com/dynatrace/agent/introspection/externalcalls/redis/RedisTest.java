/*
 * Checks the Redis client sensors for Jedis and Lettuce. For Jedis, a command sent on a connection
 * reports its command name, host and port as attachment fields. For Lettuce, the agent's hook on
 * DefaultClientResources.Builder wraps the application's own Tracing, so both tracers see each
 * command. The application's span still gets its context, name, endpoint, start and finish in that
 * order. Meanwhile the agent creates a local link on the calling thread and starts an artificial
 * local path from it. tracedThread gives each test a fresh tag already on a Redis sub path.
 */
package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1.RedisLettuceIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.tracing.TraceContext;
import io.lettuce.core.tracing.TraceContextProvider;
import io.lettuce.core.tracing.Tracer;
import io.lettuce.core.tracing.TracerProvider;
import io.lettuce.core.tracing.Tracing;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.CommandArguments;
import redis.clients.jedis.Connection;
import redis.clients.jedis.Protocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dynatrace.agent.util.jdbc.AttachmentFields.assertFields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedisTest {

    private static TraceTag tracedThread(int serialNo) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // startSubPath returns whether the sub path started. Asserting it makes a failure show up
        // here, at setup, rather than as missing fields later.
        assertTrue(tag.startSubPath(RedisSensor.get(), serialNo));
        return tag;
    }

    @Test
    void jedisCommandReportsMethodHostAndPort() {
        TraceTag tag = tracedThread(500);
        Connection connection = new Connection("redis.example", 6381);
        int m = HostCalls.mark();
        JedisIntrospectionWrapper.ConnectionSendCommandEnter(-1L, tag, 501, connection, new CommandArguments(Protocol.Command.HGET).add("k"));
        // Fields are checked by index: field 0 holds 1, then come the command name, host and port.
        assertFields(HostCalls.since(m), "0=1", "1=HGET", "2=redis.example", "3=6381");
    }

    /** The application's own tracer, recording what its spans are told. */
    static final class AppTracing implements Tracing {
        /**
         * Every callback forwarded to the application's tracer appends here, so the final list
         * shows order as well as presence.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public TracerProvider getTracerProvider() {
            // Builds a new Tracer on each call. Its nextSpan with a context logs that context, so
            // the expected list shows whether the application's own context was passed through.
            return () -> new Tracer() {
                @Override
                public Span nextSpan() {
                    return new AppSpan();
                }

                @Override
                public Span nextSpan(TraceContext traceContext) {
                    events.add("context " + traceContext);
                    return new AppSpan();
                }
            };
        }

        @Override
        public TraceContextProvider initialTraceContextProvider() {
            // toString returns "app", the text the expected "context app" event uses to show that
            // this context reached nextSpan.
            return () -> new TraceContext() {
                @Override
                public String toString() {
                    return "app";
                }
            };
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public Endpoint createEndpoint(SocketAddress socketAddress) {
            // The endpoint's text includes the socket address, so the expected "endpoint ..."
            // event shows that this endpoint was handed to the application's span.
            return new Endpoint() {
                @Override
                public String toString() {
                    return "app endpoint " + socketAddress;
                }
            };
        }

        /**
         * Records only start, name, remoteEndpoint and finish; annotate, tag and error just return
         * the span.
         */
        final class AppSpan extends Tracer.Span {
            @Override
            public Tracer.Span start() {
                events.add("start");
                return this;
            }

            @Override
            public Tracer.Span name(String name) {
                events.add("name " + name);
                return this;
            }

            @Override
            public Tracer.Span annotate(String value) {
                return this;
            }

            @Override
            public Tracer.Span tag(String key, String value) {
                return this;
            }

            @Override
            public Tracer.Span error(Throwable throwable) {
                return this;
            }

            @Override
            public Tracer.Span remoteEndpoint(Tracing.Endpoint endpoint) {
                events.add("endpoint " + endpoint);
                return this;
            }

            @Override
            public void finish() {
                events.add("finish");
            }
        }
    }

    @Test
    void lettuceTracesSideBySideWithTheApplicationsTracer() throws Exception {
        AppTracing appTracing = new AppTracing();
        DefaultClientResources.Builder builder = DefaultClientResources.builder().tracing(appTracing);
        // The hook runs on the builder before build(), so tracing() on the built resources returns
        // what the hook installed. That tracing still calls appTracing, as the event list at the
        // end checks.
        RedisLettuceIntrospectionWrapper.DefaultClientResourcesBuilderBuild(builder);
        ClientResources resources = builder.build();
        try {
            Tracing tracing = resources.tracing();
            // Puts the calling thread on a Redis sub path before the trace context is taken, since
            // the link is expected from that thread.
            tracedThread(510);
            int m = HostCalls.mark();
            // what the client does for one command: context on the calling thread, then the span
            TraceContext context = tracing.initialTraceContextProvider().getTraceContext();
            Tracer.Span span = tracing.getTracerProvider().getTracer().nextSpan(context);
            span.name("GET");
            span.remoteEndpoint(tracing.createEndpoint(
                    new InetSocketAddress(InetAddress.getByAddress("redis.example", new byte[] {127, 0, 0, 1}), 6380)));
            span.start();
            span.finish();

            List<String> calls = HostCalls.since(m);
            assertFields(calls, "0=1", "1=GET", "2=redis.example", "3=6380");
            // the command's node hangs on a path started from the link made on the calling thread
            Matcher link = Pattern.compile("createLocalLink\\(.*\\) -> (\\d+)").matcher(String.join("\n", calls));
            // The captured link id must appear as the second argument of startArtificialLocalPath
            // below. Printing all calls on failure shows what the host did receive.
            assertTrue(link.find(), String.join("\n", calls));
            assertTrue(calls.stream().anyMatch(l -> l.matches("CorrelationNative\\.startArtificialLocalPath\\(\\d+, " + link.group(1) + ",.*")),
                    String.join("\n", calls));
            assertEquals(Arrays.asList("context app", "name GET", "endpoint app endpoint redis.example/127.0.0.1:6380", "start", "finish"),
                    appTracing.events);
        } finally {
            // shutdown releases the resources even when an assertion fails.
            resources.shutdown();
        }
    }
}
