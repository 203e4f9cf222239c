/*
 * Checks that the Axis2 wrapper reports a client call and a server call to the host. Each half
 * builds a MessageContext by hand, takes a tag after clearing the tag storage, and calls the
 * wrapper's entry points in the order an instrumented call would. It then inspects only the host
 * calls recorded after a mark taken just before.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class AxisWebserviceTest {

    public static class StockQuoteService {
    }

    @Test
    void clientCallTakesActionForAnonymousOperationAndServerCallNamesTheService() throws Exception {
        MessageContext client = new MessageContext();
        client.setTo(new EndpointReference("http://127.0.0.1:8096/axis2/services/StockQuote"));
        // The operation QName is anonymous, so the expected operation name "getQuote" matches the
        // WS-Addressing action with its "urn:" prefix removed, not this QName.
        client.setAxisOperation(new InOutAxisOperation(new QName("anonOutInOp")));
        client.setWSAAction("urn:getQuote");
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Taking the mark after the context is built means only calls made by the wrapper are
        // checked.
        int m = HostCalls.mark();
        AxisWebserviceIntrospectionWrapper.ClientNodeEnter(-1L, tag, 181, client);
        AxisWebserviceIntrospectionWrapper.ClientNodeExit(-1L, tag, 181, client);
        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8096/axis2/services/StockQuote");
        assertCall(calls, "CorrelationNative.registerCachedString", "getQuote");

        MessageContext server = new MessageContext();
        AxisService service = new AxisService("StockQuoteService");
        service.setTargetNamespace("http://quotes.example");
        server.setAxisService(service);
        server.setAxisOperation(new InOutAxisOperation(new QName("getQuote")));
        server.setServerSide(true);
        TraceTagStorage.clear();
        tag = TraceTagStorage.getOrCreateTraceTag();
        m = HostCalls.mark();
        // The server half runs ReceiverEnter, then ServerCaptureInfo with the implementation
        // object and context, then ReceiverExit.
        AxisWebserviceIntrospectionWrapper.ReceiverEnter(-1L, tag, 182);
        AxisWebserviceIntrospectionWrapper.ServerCaptureInfo(-1L, tag, 182, new StockQuoteService(), server);
        AxisWebserviceIntrospectionWrapper.ReceiverExit(-1L, tag, 182);
        calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        // The service is expected under three strings: the implementation class name, the
        // AxisService name and its target namespace.
        assertCall(calls, "CorrelationNative.registerCachedString", StockQuoteService.class.getName());
        assertCall(calls, "CorrelationNative.registerCachedString", "StockQuoteService");
        assertCall(calls, "CorrelationNative.registerCachedString", "http://quotes.example");
        // The expected text is the tail of the call's arguments: 4 and then 2.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 4, 2)");
    }
}
