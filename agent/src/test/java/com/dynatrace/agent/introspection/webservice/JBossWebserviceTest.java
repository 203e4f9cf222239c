/*
 * Checks the JBoss wrapper's CXF path, which gets only the exchange. The test builds a minimal CXF
 * service model. A SimpleMethodDispatcher binds the "track" operation to Shipping.track, the
 * dispatcher is stored on the service under the MethodDispatcher class name, and the exchange
 * holds both the service and a BindingOperationInfo for that operation. The reported class and
 * method can therefore only come from resolving the operation through the dispatcher.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.service.Service;
import org.apache.cxf.service.ServiceImpl;
import org.apache.cxf.service.factory.SimpleMethodDispatcher;
import org.apache.cxf.service.invoker.MethodDispatcher;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.InterfaceInfo;
import org.apache.cxf.service.model.OperationInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class JBossWebserviceTest {

    public static class Shipping {
        public String track(String parcel) {
            return parcel;
        }
    }

    @Test
    void cxfServerCallIsReportedWithTheMethodTheDispatcherBoundToTheOperation() throws Exception {
        ServiceInfo info = new ServiceInfo();
        info.setName(new QName("http://shipping.example", "ShippingService"));
        // The operation is added to an interface built on the same ServiceInfo, so the binding
        // below refers to the same service.
        OperationInfo operation = new InterfaceInfo(info, new QName("http://shipping.example", "Shipping"))
                .addOperation(new QName("http://shipping.example", "track"));
        SimpleMethodDispatcher dispatcher = new SimpleMethodDispatcher();
        dispatcher.bind(operation, Shipping.class.getMethod("track", String.class));
        ServiceImpl service = new ServiceImpl(info);
        // Stored under the class name string rather than the class object; this is the key the
        // test expects the wrapper to use for the dispatcher lookup.
        service.put(MethodDispatcher.class.getName(), dispatcher);
        ExchangeImpl exchange = new ExchangeImpl();
        exchange.put(Service.class, service);
        // Gives the wrapper the operation for the current call; without it, the dispatcher's
        // binding cannot be reached.
        exchange.put(BindingOperationInfo.class, new BindingOperationInfo(new BindingInfo(info, "soap"), operation));
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        JBossWebserviceIntrospectionWrapper.ServerNodeCxfEnter(-1L, tag, 201, exchange);
        WebserviceIntrospectionWrapper.ServerNodeExit(-1L, tag, 201);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        // Only the service's local name is checked here; the namespace is not asserted.
        assertCall(calls, "CorrelationNative.registerCachedString", "ShippingService");
        assertCall(calls, "CorrelationNative.registerCachedString", Shipping.class.getName());
        assertCall(calls, "CorrelationNative.registerCachedString", "track");
        // The expected text is the tail of the call's arguments: 4 and then 3.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 4, 3)");
    }
}
