/*
 * Holds a cookie-context setter that never completes: every call logs and submits an alert naming
 * the method, then throws AssertionError.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

public class DynatraceFlawFinderJakartaCookieFieldAccess {
    private DynatraceFlawFinderJakartaCookieFieldAccess() {}

    public static void setHttpRequestContext(Cookie cookie, Object context) {
        abort("DynatraceFlawFinderJakartaCookieFieldAccess::setHttpRequestContext");
    }

    /**
     * The alert is submitted before the throw, so it goes out even though the caller sees only the
     * error.
     */
    private static void abort(String method) {
        FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(DynatraceFlawFinderJakartaCookieFieldAccess.class, "Unexpected call to " + method, null);
        throw new AssertionError("Unexpected call to " + method);
    }
}
