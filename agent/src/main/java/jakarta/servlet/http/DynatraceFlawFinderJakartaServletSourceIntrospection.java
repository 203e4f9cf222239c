/*
 * Attaches the HTTP request context of a servlet request to each of its cookies. The same array
 * comes back, so the caller's cookies are not replaced.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.introspection.casp.flawfinder.sources.SourceIntrospection;
import com.dynatrace.agent.introspection.casp.flawfinder.store.HttpRequestContext;

public class DynatraceFlawFinderJakartaServletSourceIntrospection {
    public Cookie[] TrackCookies(
            Object servletRequest,
            Cookie[] cookies) {

        // Null or empty arrays go back as they are, which skips the context lookup.
        if (cookies == null || cookies.length == 0) {
            return cookies;
        }

        HttpRequestContext context = SourceIntrospection.getContextFromRequest(servletRequest);

        for (Cookie cookie : cookies) {
            DynatraceFlawFinderJakartaCookieFieldAccess.setHttpRequestContext(cookie, context);
        }

        return cookies;
    }
}
