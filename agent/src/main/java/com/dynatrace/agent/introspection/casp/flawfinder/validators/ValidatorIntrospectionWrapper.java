package com.dynatrace.agent.introspection.casp.flawfinder.validators;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

// This class is generated - do not edit manually.
public final class ValidatorIntrospectionWrapper {
    
    private ValidatorIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }
    
    private static final Sensor sensor = FlawFinderSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final ValidatorIntrospection originalIntrospection = new ValidatorIntrospection();
    
    @IntrospectionCall
    public static void ValidateCharSequence(Object traceTag, long methodId, CharSequence validated, CharSequence original, int validationTypeId) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (validated == null) {
                utils.logFailedNullCheck("validated");
                return;
            }
            if (original == null) {
                utils.logFailedNullCheck("original");
                return;
            }
            if (!sensor.mayCapture()) {
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.ValidateCharSequence(methodId, validated, original, validationTypeId);
        } catch (Throwable ex) {
            utils.logException("ValidatorIntrospection.ValidateCharSequence", tag, ex);
            utils.rethrowIfNecessary(ex);
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
