package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

/**
 * Static entry point that delegates to a single shared UemExceptionIntrospection instance.
 */
public final class UemExceptionIntrospectionWrapper {

	// get sensor of this introspection
	private static final Sensor sensor = UemSensor.get();
	
	// reuse logging prefix...
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	// create a new introspection utils with the technology sensor of this introspection and the logging prefix
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	// create an instance of the introspection class
	private static final UemExceptionIntrospection originalIntrospection = new UemExceptionIntrospection();
	
	/**
	 * Hide the standard constructor to prevent creating instances of this class.
	 */
	private UemExceptionIntrospectionWrapper() {
		// Throws so that even reflective instantiation fails.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called."); //$NON-NLS-1$
	}

	/**
	 * Introspection call to {@link UemExceptionIntrospection#LogLinkageError(LinkageError)}
	 */
	@IntrospectionCall
	public static void LogLinkageError(LinkageError error) {
		// Any Throwable from the delegate is logged, then rethrown only when utils decide it is
		// necessary.
		try {			
			originalIntrospection.LogLinkageError(error);
		} catch (Throwable ex) {
			utils.logException("UemExceptionIntrospection.LogLinkageError", null, ex); //$NON-NLS-1$
			utils.rethrowIfNecessary(ex);
		}
	}
}
