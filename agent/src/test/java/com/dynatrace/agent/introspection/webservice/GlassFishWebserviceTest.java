/*
 * Checks that the JAX-WS client wrapper takes the operation name from the first element in the
 * SOAP body. A SAAJ message with one body element is wrapped in a Packet and a
 * SOAPMessageContextImpl using a SOAP 1.1 binding. The test then calls ClientNodeEnter with the
 * endpoint URL and no exit call.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Messages;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.handler.SOAPMessageContextImpl;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPMessage;
import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import java.util.Collections;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class GlassFishWebserviceTest {

    @Test
    void clientCallTakesTheOperationFromTheFirstBodyElement() throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The body element's local name "placeOrder" is what the test expects as the operation;
        // its namespace is not asserted.
        message.getSOAPBody().addBodyElement(new QName("http://orders.example", "placeOrder")).addTextNode("42");
        WSBinding binding = BindingID.SOAP11_HTTP.createBinding();
        // An empty role set is enough here, since only the message body is read.
        SOAPMessageContextImpl context = new SOAPMessageContextImpl(binding, new Packet(Messages.create(message)), Collections.emptySet());
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        GlassFishWebserviceIntrospectionWrapper.ClientNodeEnter(-1L, tag, 231, "http://127.0.0.1:8098/orders/OrderService", context);

        List<String> calls = HostCalls.since(m);
        // The port 8098 in the endpoint URL is expected to be reported as an int field, alongside
        // the full URL as a string.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 3, 8098)");
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8098/orders/OrderService");
        assertCall(calls, "CorrelationNative.registerCachedString", "placeOrder");
    }
}
