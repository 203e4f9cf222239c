/*
 * Checks that a Spring REST handler call is reported as a service with its endpoint mappings. The
 * HandlerMethod is registered before ServerNodeEnter and unregistered after it. The controller
 * object and the method name alone are not enough to resolve the @RequestMapping and @GetMapping
 * paths, which is why the handler is registered first.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringRestWebserviceTest {

    @RestController
    @RequestMapping("/api/orders")
    public static class OrderController {
        @GetMapping("/{id}")
        public String find(@PathVariable String id) {
            return id;
        }
    }

    @Test
    void expectedHandlerCallIsReportedAsServiceWithItsEndpoints() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        OrderController controller = new OrderController();
        HandlerMethod handler = new HandlerMethod(controller, OrderController.class.getMethod("find", String.class));
        int m = HostCalls.mark();

        // Must come before ServerNodeEnter, since the mapping paths below are expected to come
        // from this handler.
        SpringRestWebserviceIntrospectionWrapper.registerHandlerMethodInvoke(handler);
        SpringRestWebserviceIntrospectionWrapper.ServerNodeEnter(-1L, tag, 95, controller, "find");
        SpringRestWebserviceIntrospectionWrapper.unregisterHandlerMethodInvoke();

        List<String> calls = HostCalls.since(m);
        // The tag's own flag is checked in addition to the startPath host call.
        assertTrue(tag.isSubPathStarted());
        assertCall(calls, "CorrelationNative.startPath");
        assertCall(calls, "CorrelationNative.registerCachedString", "OrderController");
        assertCall(calls, "CorrelationNative.registerCachedString", "find");
        // The class-level and method-level mappings are expected as two separate strings, not
        // joined into one path.
        assertCall(calls, "CorrelationNative.registerCachedString", "/api/orders");
        assertCall(calls, "CorrelationNative.registerCachedString", "/{id}");
    }
}
