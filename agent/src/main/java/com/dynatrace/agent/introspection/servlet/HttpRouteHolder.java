/*
 * Tracks the best HTTP route found so far for one request, as filters and servlets report their
 * mappings. Each update turns the mappings into a MappingResolver and resolves the request's
 * servlet path and path info against it. The result is kept only if the reporting source may
 * override the stored one and the route is accepted. reset clears both fields so the holder can be
 * reused.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.Collection;

public class HttpRouteHolder {
    private String httpRoute;
    private HttpRouteSource updatedBySource;

    public HttpRouteHolder() {
        reset();
    }

    public void reset() {
        httpRoute = null;
        updatedBySource = null;
    }

    public boolean shouldUpdate(HttpRouteSource httpRouteSource) {
        if (httpRouteSource == null) {
            return false;
        }
        if (updatedBySource == null) {
            return true;
        }
        // Higher priority always wins, and lower always loses. On equal priority, a source with
        // useFirst keeps the first value and rejects later ones. Example: after FILTER (1) stored
        // a route, SERVLET (2) gives difference 1 and may update. A second SERVLET then gives 0
        // with useFirst true and is refused, while a second FILTER gives -1 and is refused.
        int priorityDifference = httpRouteSource.priority - updatedBySource.priority;
        return priorityDifference > 0 || (priorityDifference == 0 && !httpRouteSource.useFirst);
    }

    public void update(HttpRouteSource httpRouteSource, Collection<String> mappings, ServletRequestWrapperInterface requestWrapper) throws Exception {
        update(httpRouteSource, MappingResolver.build(mappings), requestWrapper);
    }

    public void update(HttpRouteSource httpRouteSource, MappingResolver mappingResolver, ServletRequestWrapperInterface requestWrapper) throws Exception {
        if (mappingResolver == null) {
            return;
        }
        if (!shouldUpdate(httpRouteSource)) {
            return;
        }
        String servletPath = requestWrapper.getServletPath();
        String pathInfo = requestWrapper.getPathInfo();
        String route = mappingResolver.resolve(servletPath, pathInfo);
        // useFirst sources take their resolved route outright; other sources must produce a longer
        // route than the current one.
        boolean isBetterRoute = httpRouteSource.useFirst || isBetterRoute(route);
        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebugF("servlet   ", Logger.Padding.SUCCESS, "ServletState httpRoute Update - current: '%s', servletPath: '%s', pathInfo: '%s', mappingResolver: '%s', route: '%s', isBetterRoute: '%b'", httpRoute, servletPath, pathInfo, mappingResolver, route, isBetterRoute);
        }
        // A null route never overwrites, so a failed resolution keeps the previous route and
        // source.
        if (route != null && isBetterRoute) {
            httpRoute = route;
            updatedBySource = httpRouteSource;
        }
    }

    private boolean isBetterRoute(String route) {
        if (route == null) {
            return false;
        }
        int curRouteLength = httpRoute == null ? 0 : httpRoute.length();
        return route.length() > curRouteLength;
    }

    public String getHttpRoute() {
        return httpRoute;
    }

    public HttpRouteSource getUpdatedBySource() {
        return updatedBySource;
    }
}
