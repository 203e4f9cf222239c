/*
 * Drives one SOAP server node through the agent's webservice wrappers and checks what the host
 * recorded. The node is entered with a Spring MessageDispatcher and a reflective MethodEndpoint,
 * an exception is captured, and the node is exited. HostCalls.mark before the calls and
 * HostCalls.since after them limit the check to lines recorded in between. Those lines must show a
 * started path and cached strings for the endpoint class, its method, the exception class and the
 * exception message.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import org.springframework.ws.server.MessageDispatcher;
import org.springframework.ws.server.endpoint.MethodEndpoint;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class SpringWebserviceTest {

    /**
     * Public and static so that MethodEndpoint can hold it and its quote method reflectively, with
     * no enclosing test instance.
     */
    public static class QuoteEndpoint {
        public String quote(String symbol) {
            return symbol;
        }
    }

    @Test
    void soapEndpointCallIsReportedWithTheExceptionItThrew() throws Exception {
        // Cleared first so that the tag taken next is not one left on this thread by an earlier
        // test.
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // getMethod needs the exact parameter types and finds only public methods.
        MethodEndpoint endpoint = new MethodEndpoint(new QuoteEndpoint(), QuoteEndpoint.class.getMethod("quote", String.class));
        int m = HostCalls.mark();

        // -1L has all sensor bits set. The flags it returns go to the capture and exit calls, and
        // the exit goes through the generic WebserviceIntrospectionWrapper, not the Spring one.
        long sensors = SpringWebserviceIntrospectionWrapper.ServerNodeEnter(-1L, tag, 151, new MessageDispatcher(), endpoint);
        SpringWebserviceIntrospectionWrapper.ServerCaptureException(sensors, tag, new IllegalArgumentException("unknown symbol"));
        WebserviceIntrospectionWrapper.ServerNodeExit(sensors, tag, 151);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        assertCall(calls, "CorrelationNative.registerCachedString", "QuoteEndpoint");
        assertCall(calls, "CorrelationNative.registerCachedString", "quote");
        assertCall(calls, "CorrelationNative.registerCachedString", "java.lang.IllegalArgumentException");
        assertCall(calls, "CorrelationNative.registerCachedString", "unknown symbol");
    }
}
