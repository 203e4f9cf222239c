/*
 * Provides the static entry point for exception events: it returns early when the throwable or its
 * class name is null, and otherwise delegates to one shared ExceptionIntrospection instance.
 * Anything thrown is logged and then handed to rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.exception;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class ExceptionIntrospectionWrapper {
    private static final Sensor sensor = ExceptionSensor.get();
    private static final String LOGGING_PREFIX = "exception ";
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * A single instance serves every call; ExceptionIntrospection keeps its state in static
     * fields, not instance fields.
     */
    private static final ExceptionIntrospection originalIntrospection = new ExceptionIntrospection();

    private ExceptionIntrospectionWrapper() { throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called."); }

        @IntrospectionCall
        public static void ExceptionEvent(Throwable throwable, long methodHashId, String throwableClass, boolean isError){
			try {
                // Either null would otherwise throw in the class comparison at the start of
                // ExceptionIntrospection.ExceptionEvent.
                if( throwable == null ) { utils.logFailedNullCheck("throwable"); return; }
if( throwableClass == null ) { utils.logFailedNullCheck("throwableClass"); return; }
				originalIntrospection.ExceptionEvent(throwable, methodHashId, throwableClass, isError);
			} catch( Throwable ex ) {
				utils.logException("ExceptionIntrospection.ExceptionEvent", null, ex);
				utils.rethrowIfNecessary(ex);
			}
        }
}
