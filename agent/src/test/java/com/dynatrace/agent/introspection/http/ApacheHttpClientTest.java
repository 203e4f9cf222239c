/*
 * Drives the Apache HttpClient 4.x and 5.x introspection wrappers by hand, in the order their
 * hooks fire around a call, then checks the host calls recorded in the meantime. Each test takes
 * the sensors value returned by the outer Enter hook and passes it, with the same tag, to every
 * later hook. The outer hooks share one id and the inner executor hooks use another. Results come
 * from the list after a HostCalls mark, which assertCall searches by prefix and substring and
 * newLink scans for the first link value.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ApacheHttpClientTest {

    @Test
    void syncCallIsTaggedAndRecorded() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        HttpHost host = new HttpHost("127.0.0.1", 8089, "http");
        HttpGet request = new HttpGet("/orders?id=7");
        int m = HostCalls.mark();

        // The outer call starts from -1L with id 11, and the sensors value it returns is what
        // every following hook receives.
        long sensors = ApacheHttpIntrospectionWrapper.HttpClient4xExecuteEnter(-1L, tag, 11, host, request);
        ApacheHttpIntrospectionWrapper.HttpClient4xHttpRequestExecutorEnter(sensors, tag);
        ApacheHttpIntrospectionWrapper.HttpClient4xHttpRequestExecutorInsertLink(sensors, tag, 12, request);
        ApacheHttpIntrospectionWrapper.HttpClient4xHttpRequestExecutorExit(sensors, tag, 12);
        ApacheHttpIntrospectionWrapper.HttpClient4xExecuteExit(sensors, tag, 11, request,
                new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found"));

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8089/orders");
        assertCall(calls, "CorrelationNative.registerCachedString", "GET");
        // ", 404)" matches a setIntAttachmentField line whose last argument is the status of the
        // response handed to ExecuteExit.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 404)");
        // The link value newLink finds must equal the header InsertLink put on the request, which
        // ties the sent header to the recorded link.
        assertEquals(newLink(calls), request.getFirstHeader("X-dynaTrace").getValue());
        // a 4xx answer also gets the stack trace of the call
        assertCall(calls, "CorrelationNative.createStackTraceAttachment", ", 11)");
    }

    @Test
    void client5CallThatThrowsIsRecordedWithoutStatus() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        org.apache.hc.core5.http.HttpHost host = new org.apache.hc.core5.http.HttpHost("http", "127.0.0.1", 8093);
        org.apache.hc.client5.http.classic.methods.HttpPost request =
                new org.apache.hc.client5.http.classic.methods.HttpPost("/checkout");
        int m = HostCalls.mark();

        long sensors = ApacheHttp5xIntrospectionWrapper.HttpClient5xExecuteEnter(-1L, tag, 13, host, request);
        ApacheHttp5xIntrospectionWrapper.HttpClient5xHttpRequestExecutorEnter(sensors, tag);
        ApacheHttp5xIntrospectionWrapper.HttpClient5xHttpRequestExecutorInsertLink(sensors, tag, 14, request);
        ApacheHttp5xIntrospectionWrapper.HttpClient5xHttpRequestExecutorExit(sensors, tag, 14);
        // This path has no response, so the exception hook gets only the request, and the status
        // field must come out as -1.
        ApacheHttp5xIntrospectionWrapper.HttpClient5xExecuteException(sensors, tag, 13, request);

        List<String> calls = HostCalls.since(m);
        assertEquals(newLink(calls), request.getFirstHeader("X-dynaTrace").getValue());
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8093/checkout");
        assertCall(calls, "CorrelationNative.registerCachedString", "POST");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", -1)");
    }
}
