package javax.servlet.http;

import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

/**
 * Stub for setting the request context of a cookie. Reaching any method of this class is unexpected and aborts.
 *
 */
public class DynatraceFlawFinderCookieFieldAccess {

    private DynatraceFlawFinderCookieFieldAccess() {
    }

    /**
     * Never returns normally: abort always throws, so the loop in TrackCookies cannot get past its
     * first cookie through this body.
     */
    public static void setHttpRequestContext(final Cookie cookie, final Object httpRequestContext) {
        abort("DynatraceFlawFinderCookieFieldAccess::setHttpRequestContext");
    }

    /**
     * Submits the fact that something went wrong and aborts by throwing an AssertionError.
     *
     * @param infoMsg short description of what caused the abort
     */
    private static void abort(final String infoMsg) {
        // The alert is submitted before the throw so the unexpected call is recorded even if the
        // AssertionError is caught higher up.
        FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(DynatraceFlawFinderCookieFieldAccess.class, "Unexpected call to " + infoMsg, null);
        throw new AssertionError("Unexpected call to " + infoMsg);
    }
}
