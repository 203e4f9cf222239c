/*
 * Checks that a CXF server call is reported from the service model stored in the exchange. The
 * service QName comes from a ServiceInfo placed in the exchange under the Service class key. The
 * class and method come from the reflected Method passed to ServerNodeEnter, and the call is
 * closed with the shared ServerNodeExit.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.service.Service;
import org.apache.cxf.service.ServiceImpl;
import org.apache.cxf.service.model.ServiceInfo;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class CXFWebserviceTest {

    public static class Billing {
        public long charge(String account, long cents) {
            return cents;
        }
    }

    @Test
    void serverCallIsReportedWithTheServiceQNameOfTheExchange() throws Exception {
        ServiceInfo info = new ServiceInfo();
        info.setName(new QName("http://billing.example", "BillingService"));
        ExchangeImpl exchange = new ExchangeImpl();
        // The wrapper can reach the service name only through this exchange entry; the Method
        // below carries the class and method.
        exchange.put(Service.class, new ServiceImpl(info));
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        CXFWebserviceIntrospectionWrapper.ServerNodeEnter(-1L, tag, 191,
                Billing.class.getMethod("charge", String.class, long.class), exchange);
        WebserviceIntrospectionWrapper.ServerNodeExit(-1L, tag, 191);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        // The QName is expected to be split into its local part and its namespace, registered as
        // two strings.
        assertCall(calls, "CorrelationNative.registerCachedString", "BillingService");
        assertCall(calls, "CorrelationNative.registerCachedString", "http://billing.example");
        assertCall(calls, "CorrelationNative.registerCachedString", Billing.class.getName());
        assertCall(calls, "CorrelationNative.registerCachedString", "charge");
        // The expected text is the tail of the call's arguments: 4 and then 3.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 4, 3)");
    }
}
