/*
 * Static entry point that forwards to one shared AWSLambda1xIntrospection instance and traces the
 * call in debug mode. It catches every Throwable, logs it and hands it to rethrowIfNecessary; if
 * that returns, the method returns null.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class AWSLambda1xIntrospectionWrapper {

    /**
     * The sensor, logging prefix and utils are resolved once at class load and are shared by all
     * calls.
     */
    private static final Sensor sensor = AWSLambdaSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final AWSLambda1xIntrospection originalIntrospection = new AWSLambda1xIntrospection();

    /**
     * The throwing constructor means the class is used only through its static method.
     */
    private AWSLambda1xIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static AWSLambdaInstrumentationContext CreateAWSLambdaInstrumentationContext(java.lang.Object request, boolean isClientLinkInsertionDisabled) {
        try {
            if (sensor.isDebug()) Logger.traceMethodCall(sensor, AWSLambda1xIntrospection.class, "CreateAWSLambdaInstrumentationContext", null);
            AWSLambdaInstrumentationContext retVal = originalIntrospection.CreateAWSLambdaInstrumentationContext(request, isClientLinkInsertionDisabled);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("AWSLambda1xIntrospection.CreateAWSLambdaInstrumentationContext", null, ex);
            utils.rethrowIfNecessary(ex);
            // Callers receive null instead of a context after a failure that was not rethrown.
            return null;
        }
    }
}
