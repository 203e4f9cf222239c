/*
 * Checks that a Progress procedure call is reported with the procedure path as both service and
 * class, and a method name that the wrapper fixes itself.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class ProgressWebserviceTest {

    @Test
    void procedureCallIsReportedAsServiceAndClassWithFixedMethod() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        ProgressWebserviceIntrospectionWrapper.WsaProxyObjectRunProcedureEnter(-1L, tag, 171, "orders/listOrders.p");
        WebserviceIntrospectionWrapper.ServerNodeExit(-1L, tag, 171);

        List<String> calls = HostCalls.since(m);
        
        assertCall(calls, "CorrelationNative.startPath");
        assertCall(calls, "CorrelationNative.registerCachedString", "orders/listOrders.p");
        // "runProcedure" is never passed in, so the wrapper is expected to supply it.
        assertCall(calls, "CorrelationNative.registerCachedString", "runProcedure");
    }
}
