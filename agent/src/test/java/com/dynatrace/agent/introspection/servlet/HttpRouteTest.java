/*
 * Checks two things about route resolution. The first is how HttpRouteHolder picks a route when
 * filter and servlet mappings both report one for the same request. The second is how
 * MappingResolver matches a request path against a list of servlet URL patterns.
 */
package com.dynatrace.agent.introspection.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.DynatraceHttpServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

/**
 * The route rules: the URL pattern that matches a request, and which source's route wins.
 */
class HttpRouteTest {

    /**
     * Builds a request from a dynamic proxy that answers only getServletPath and getPathInfo and
     * returns null for every other method, then wraps it so the route code sees the same wrapper
     * type as the agent.
     */
    static ServletRequestWrapperInterface request(final String servletPath, final String pathInfo) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpRouteTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getServletPath")) {
                        return servletPath;
                    }
                    return method.getName().equals("getPathInfo") ? pathInfo : null;
                });
        return DynatraceHttpServletRequestWrapper.createInstance(request);
    }

    @Test
    void servletRouteBeatsLongerFilterRouteAndKeepsTheFirst() throws Exception {
        HttpRouteHolder holder = new HttpRouteHolder();
        // Servlet path "/api" plus path info "/v1/items" gives the full request path
        // "/api/v1/items" that the patterns are matched against.
        ServletRequestWrapperInterface req = request("/api", "/v1/items");

        holder.update(HttpRouteSource.FILTER, Arrays.asList("/*", "/api/v1/*", "/api/*"), req);
        assertEquals("/api/v1/*", holder.getHttpRoute());
        // A servlet route replaces a filter route even when the servlet pattern is shorter.
        holder.update(HttpRouteSource.SERVLET, Collections.singletonList("/api/*"), req);
        assertEquals("/api/*", holder.getHttpRoute());
        // Once a servlet route is set, a second servlet update does not change it, so the first
        // servlet route is kept.
        holder.update(HttpRouteSource.SERVLET, Collections.singletonList("/*"), req);
        assertEquals("/api/*", holder.getHttpRoute());
        // a later filter never replaces a servlet route
        holder.update(HttpRouteSource.FILTER, Collections.singletonList("/api/v1/items"), req);
        assertEquals("/api/*", holder.getHttpRoute());
    }

    @Test
    void patternsMatchInServletSpecificationOrder() {
        // The expected results follow servlet matching order: an exact match first, then the
        // longest path prefix, then an extension, and "/" as the default.
        MappingResolver resolver = MappingResolver.build(Arrays.asList("*.do", "/shop/cart.do", "/shop/*", "/"));
        assertEquals("/shop/cart.do", resolver.resolve("/shop/cart.do", null));
        assertEquals("/shop/*", resolver.resolve("/shop", "/list.do"));
        assertEquals("*.do", resolver.resolve("/order.do", null));
        // the extension belongs to the last segment only
        assertEquals("/", resolver.resolve("/x.do/y", null));
        assertNull(MappingResolver.build(Collections.singletonList("/shop/*")).resolve("/shopping", null));
        // With no patterns at all, the resolver returns null rather than a default route.
        assertNull(MappingResolver.build(Collections.<String>emptyList()).resolve("/a", null));
    }
}
