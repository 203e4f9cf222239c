package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.loopback;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
            Headers written = (Headers) OkHttpIntrospectionWrapper.RequestHeadersExit(sensors, tag, request.headers());
            OkHttpIntrospectionWrapper.HttpCodecWriteRequestHeadersExit(tag);
            try (Response response = call.execute()) {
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
}
