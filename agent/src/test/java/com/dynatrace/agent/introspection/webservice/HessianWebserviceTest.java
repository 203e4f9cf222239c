/*
 * Checks Hessian client and server calls. The client half builds a real Hessian proxy and passes
 * its invocation handler and the interface Method to ClientNodeEnter. The server half wraps an
 * implementation in a HessianSkeleton and runs ServerNodeEnter, ServerNodeInvokedService and the
 * shared ServerNodeExit in that order. Each half takes its tag after clearing the storage and
 * inspects only the host calls made since its own mark.
 */
package com.dynatrace.agent.introspection.webservice;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class HessianWebserviceTest {

    public interface Inventory {
        int reserve(String sku, int count);
    }

    public static class InventoryService implements Inventory {
        @Override
        public int reserve(String sku, int count) {
            return count;
        }
    }

    @Test
    void clientAndServerCallsAreRecordedWithServiceAndMethod() throws Exception {
        Method reserve = Inventory.class.getMethod("reserve", String.class, int.class);

        TraceTagStorage.clear();
        TraceTag client = TraceTagStorage.getOrCreateTraceTag();
        // Creating the proxy does not contact the URL. The wrapper is expected to read the URL
        // back from the proxy's handler.
        Object proxy = new HessianProxyFactory().create(Inventory.class, "http://127.0.0.1:8095/inventory");
        int m = HostCalls.mark();
        // The method passed here is the interface method, so only its name is checked, not a
        // class.
        HessianWebserviceIntrospectionWrapper.ClientNodeEnter(-1L, client, 141, Proxy.getInvocationHandler(proxy), reserve);
        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8095/inventory");
        assertCall(calls, "CorrelationNative.registerCachedString", "reserve");

        TraceTagStorage.clear();
        TraceTag server = TraceTagStorage.getOrCreateTraceTag();
        HessianSkeleton skeleton = new HessianSkeleton(new InventoryService(), Inventory.class);
        m = HostCalls.mark();
        HessianWebserviceIntrospectionWrapper.ServerNodeEnter(-1L, server, 142);
        // The implementation's method is passed here, and the expected class strings are for
        // InventoryService, not the Inventory interface.
        HessianWebserviceIntrospectionWrapper.ServerNodeInvokedService(-1L, server, 142, skeleton,
                InventoryService.class.getMethod("reserve", String.class, int.class));
        WebserviceIntrospectionWrapper.ServerNodeExit(-1L, server, 142);
        calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        assertCall(calls, "CorrelationNative.registerCachedString", InventoryService.class.getName());
        // The class is expected both as its full name and as its simple name.
        assertCall(calls, "CorrelationNative.registerCachedString", "InventoryService");
        assertCall(calls, "CorrelationNative.registerCachedString", "reserve");
    }
}
