/*
 * Provides the static entry point for cookie tracking and guards the call to
 * DynatraceFlawFinderServletSourceIntrospection.TrackCookies. It casts the supplied tag, enters
 * introspection through IntrospectionUtils, delegates, and ends introspection in the finally block
 * only if it was begun. Throwables are logged against the tag and passed to rethrowIfNecessary.
 * The sensor, its logging prefix, the utils and one delegate instance are static and shared by all
 * calls.
 */
package javax.servlet.http;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderHttpServletSourceSensor;

public final class DynatraceFlawFinderServletSourceIntrospectionWrapper {
	private static final Sensor sensor =
	    FlawFinderHttpServletSourceSensor.get();

	/**
	 * Read from the sensor once, at class initialization; this works only because the sensor field
	 * is declared, and so initialized, above it.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	private static final IntrospectionUtils utils =
	    new IntrospectionUtils(sensor, LOGGING_PREFIX);

	private static final DynatraceFlawFinderServletSourceIntrospection
	    originalIntrospection
	= new DynatraceFlawFinderServletSourceIntrospection();

	/**
	 * Private construction prohibits instantiation
	 */
	private DynatraceFlawFinderServletSourceIntrospectionWrapper() {
		throw new RuntimeException(
		    "The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static javax.servlet.http.Cookie[] TrackCookies(final Object traceTag, final Object request, final javax.servlet.http.Cookie[] cookies) {
		TraceTag tag = null;
		// Set only after beginIntrospection succeeds, so endIntrospection runs once per successful
		// begin and never on a null tag.
		boolean beganIntrospection = false;
		try {
			// On any early exit or failure the original cookies are handed back unchanged
			tag = (com.dynatrace.agent.TraceTag) traceTag;
			if (tag == null) return cookies;
			if (!utils.beginIntrospection(tag)) return cookies;
			beganIntrospection = true;
			return originalIntrospection.TrackCookies(request, cookies);
		} catch (final Throwable ex) {
			utils.logException(
			    "DynatraceFlawFinderServletSourceIntrospection.TrackCookies", tag, ex);
			utils.rethrowIfNecessary(ex);
			return cookies;
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}
}
