/*
 * Checks that a Jersey resource method dispatcher is reported with the resource class and method.
 * The test builds an Invocable for HealthResource.ping. It then makes a real dispatcher from
 * Jersey's internal Java provider and passes that dispatcher, with the string "method", to
 * ServerNodeEnter before the shared ServerNodeExit.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.MethodHandler;
import org.glassfish.jersey.server.spi.internal.ResourceMethodDispatcher;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class JaxRsWebserviceTest {

    @Path("/health")
    public static class HealthResource {
        @POST
        public void ping() {
        }
    }

    @Test
    void jerseyDispatcherCallIsReportedWithResourceClassAndJerseyVendor() throws Exception {
        Invocable invocable = Invocable.create(MethodHandler.create(HealthResource.class), HealthResource.class.getMethod("ping"));
        // The provider class and its constructor are not public API, so both are reached by
        // reflection and the constructor is made accessible first.
        Constructor<?> provider = Class.forName("org.glassfish.jersey.server.model.internal.JavaResourceMethodDispatcherProvider")
                .getDeclaredConstructor(Collection.class);
        provider.setAccessible(true);
        // An empty collection of value factory providers and a handler that returns null are
        // enough, since the dispatcher is never invoked.
        ResourceMethodDispatcher dispatcher = ((ResourceMethodDispatcher.Provider) provider.newInstance(Collections.emptyList()))
                .create(invocable, (proxy, method, args) -> null, null);
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        JaxRsWebserviceIntrospectionWrapper.ServerNodeEnter(-1L, tag, 211, dispatcher, "method");
        WebserviceIntrospectionWrapper.ServerNodeExit(-1L, tag, 211);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        // The resource class is expected under its simple name and also its full name.
        assertCall(calls, "CorrelationNative.registerCachedString", "HealthResource");
        assertCall(calls, "CorrelationNative.registerCachedString", HealthResource.class.getName());
        assertCall(calls, "CorrelationNative.registerCachedString", "ping");
        // The expected text is the tail of the call's arguments: 4 and then 10.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 4, 10)");
    }
}
