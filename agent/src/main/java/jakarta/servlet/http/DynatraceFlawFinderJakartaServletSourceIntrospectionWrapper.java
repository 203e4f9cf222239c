/*
 * Static entry point that guards the cookie-tracking introspection. It takes the trace tag, begins
 * an introspection on it, runs the shared TrackCookies instance and ends the introspection
 * afterwards. The caller always gets a cookie array back, either the introspection's result or the
 * original input.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderHttpServletSourceSensor;

public final class DynatraceFlawFinderJakartaServletSourceIntrospectionWrapper {

    private static final Sensor sensor = FlawFinderHttpServletSourceSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final DynatraceFlawFinderJakartaServletSourceIntrospection originalIntrospection = new DynatraceFlawFinderJakartaServletSourceIntrospection();

    private DynatraceFlawFinderJakartaServletSourceIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static Cookie[] TrackCookies(Object tag0, Object servletRequest,
            Cookie[] cookies
    ) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag)tag0;
            // With no tag, or when beginIntrospection refuses, the cookies pass through untouched
            // and no endIntrospection is owed.
            if (tag == null) {
                return cookies;
            }
            if (!utils.beginIntrospection(tag)) {
                return cookies;
            }

            beganIntrospection = true; // needed to prevent unbalanced endIntrospection() calls

            Cookie[] retVal = originalIntrospection.TrackCookies(servletRequest, cookies);

            return retVal;
        } catch (Throwable e) {
            // Any Throwable is logged with the tag. If rethrowIfNecessary does not rethrow it,
            // control falls through to return the original cookies.
            utils.logException("DynatraceFlawFinderJakartaServletSourceIntrospection.TrackCookies", tag, e);
            utils.rethrowIfNecessary(e);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }

        return cookies;
    }
}
