/*
 * Checks that the JAX-WS RI server wrapper reads the service from the endpoint attached to the
 * Packet. A real WSEndpoint is created for the annotated Catalog class with a singleton invoker
 * and a SOAP 1.1 binding. It is set directly on the packet's public endpoint field, and the
 * reflected method is passed alongside.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.WSEndpoint;
import jakarta.jws.WebMethod;
import jakarta.jws.WebService;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class JaxWsRiWebserviceTest {

    @WebService(serviceName = "CatalogService", targetNamespace = "http://catalog.example")
    public static class Catalog {
        @WebMethod
        public String lookup(String isbn) {
            return isbn;
        }
    }

    @Test
    void serverCallIsReportedWithTheServiceNameOfThePacketsEndpoint() throws Exception {
        Packet packet = new Packet();
        // The null arguments leave the optional endpoint parts unset; serviceName and
        // targetNamespace are taken from the @WebService annotation.
        packet.endpoint = WSEndpoint.create(Catalog.class, false, InstanceResolver.createSingleton(new Catalog()).createInvoker(),
                null, null, null, BindingID.SOAP11_HTTP.createBinding(), null, null, null, true);
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        JaxWsRiWebserviceIntrospectionWrapper.ServerNodeEnter(-1L, tag, 221, packet, Catalog.class.getMethod("lookup", String.class));
        WebserviceIntrospectionWrapper.ServerNodeExit(-1L, tag, 221);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        // Expected values come from the annotation, not from the class name: "CatalogService" and
        // its namespace.
        assertCall(calls, "CorrelationNative.registerCachedString", "CatalogService");
        assertCall(calls, "CorrelationNative.registerCachedString", "http://catalog.example");
        assertCall(calls, "CorrelationNative.registerCachedString", Catalog.class.getName());
        assertCall(calls, "CorrelationNative.registerCachedString", "lookup");
        // The expected text is the tail of the call's arguments: 4 and then 1.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 4, 1)");
    }
}
