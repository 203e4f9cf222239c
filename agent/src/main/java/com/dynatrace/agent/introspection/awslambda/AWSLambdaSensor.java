package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

/**
 * Singleton sensor for AWS Lambda client calls; the wrapper reads its flag, logging prefix and
 * debug switch once, at class load.
 */
public final class AWSLambdaSensor extends Sensor {

    /** singleton instance for this Sensor */
    private static final AWSLambdaSensor INSTANCE = new AWSLambdaSensor();

    /**
     * get singleton instance of this Sensor
     *
     * @return singleton instance
     */
    public static AWSLambdaSensor get() {
        return INSTANCE;
    }

    /** sensor specific state implementation */
    private final SensorStateThreadLocal<AWSLambdaSensorState> state = new SensorStateThreadLocal<AWSLambdaSensorState>() {

        // Called once per thread, or per tag, on first access, so each gets its own state
        // instance.
        @Override
        public AWSLambdaSensorState initialValue() {
            return new AWSLambdaSensorState();
        }

    };


    /**
     * AWSLambdaSensor constructor
     */
    public AWSLambdaSensor() {
        // pass the root sensor class, the unique sensor flag for our sensor, the internal
        // cmd_type, and the debug prefix this sensor will use
        super(SensorConstants.KEY_JAVA_AWSLAMBDA, SensorConstants.FLAG_AWSLAMBDA, SensorConstants.SENSOR_ID_AWSLAMBDA, "awslambda ");
    }

    /**
     * get sensor specific debug flag value
     */
    @Override
    public boolean isDebug() {
        return DebugFlags.debugAWSLambdaIntrospectionJava;
    }

    /**
     * get sensor specific state
     *
     * @param tag
     *            {@code TraceTag} object reference
     * @return sensor specific state
     */
    public static AWSLambdaSensorState getState(TraceTag tag) {
        // Creates the state on first use, so callers never receive null for a given tag.
        return INSTANCE.state.getOrCreate(tag);
    }
}
