package javax.servlet.http;

import com.dynatrace.agent.introspection.casp.flawfinder.sources.SourceIntrospection;
import com.dynatrace.agent.introspection.casp.flawfinder.store.HttpRequestContext;

/**
 * The introspection class for FlawFinder http servlet source sensor.
 * <br>
 * for tracking input via the servlet API.
 *
 */
@SuppressWarnings("unused")
public class DynatraceFlawFinderServletSourceIntrospection {

    public Cookie[] TrackCookies(Object request, final Cookie[] cookies) {
        // Null and empty arrays are returned as given, without looking up a request context.
        if (cookies == null || cookies.length == 0) {
            return cookies;
        }
        // The context is looked up once and shared by every cookie of this request.
        HttpRequestContext context = SourceIntrospection.getContextFromRequest(request);
        for (Cookie cookie : cookies) {
            DynatraceFlawFinderCookieFieldAccess.setHttpRequestContext(cookie, context);
        }

        return cookies;
    }

}
