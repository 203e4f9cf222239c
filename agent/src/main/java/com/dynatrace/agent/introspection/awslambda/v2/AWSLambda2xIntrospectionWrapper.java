/*
 * Static entry point that forwards context creation to one shared instance of the introspection
 * class, tracing the call first when the sensor is in debug mode. Any throwable is logged through
 * the sensor's utilities and handed to rethrowIfNecessary; if that returns normally, the caller
 * gets null instead of a context, so callers must cope with a null result.
 */
package com.dynatrace.agent.introspection.awslambda.v2;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaInstrumentationContext;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaSensor;

public final class AWSLambda2xIntrospectionWrapper {
    private static final Sensor sensor = AWSLambdaSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final AWSLambda2xIntrospection originalIntrospection = new AWSLambda2xIntrospection();

    /**
     * The class is used only through its static members; the constructor always throws, so no
     * instance can be made.
     */
    private AWSLambda2xIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static AWSLambdaInstrumentationContext CreateAWSLambdaInstrumentationContext(boolean isAsyncClient, boolean isClientLinkInsertionDisabled) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AWSLambda2xIntrospection.class, "CreateAWSLambdaInstrumentationContext", null);
            }

            AWSLambdaInstrumentationContext retVal = originalIntrospection.CreateAWSLambdaInstrumentationContext(isAsyncClient, isClientLinkInsertionDisabled);

            return retVal;
        } catch (Throwable ex) {
            utils.logException("AWSLambda2xIntrospection.CreateAWSLambdaInstrumentationContext", null, ex);
            utils.rethrowIfNecessary(ex);

            // Reached only when rethrowIfNecessary did not rethrow the throwable.
            return null;
        }
    }
}
