package com.dynatrace.agent.introspection.exception;

import com.dynatrace.agent.introspection.exception.rules.ExceptionRuleLogic;

/**
 * Configuration object representing all parameters for the exception sensor.
 * <p/>
 * The configuration is typically created in {@link com.dynatrace.agent.introspection.exception.ExceptionSensor}.
 */
public final class ExceptionSensorConfig
{
    /**
     * The default number of stacktraces that can be collected per interval.
     */
    static final int DEFAULT_MAX_STACKTRACES_PER_INTERVAL = 100;

    /**
     * The default number of stack frames to store for an individual stacktrace
     */
    static final int DEFAULT_MAX_STACKTRACE_DEPTH = 32;

    /**
     * Whether or not to include stack traces in the exception attachment
     */
    public boolean includeStackTrace = true;

    /**
     * How many stacktrace frames to collect for an individual stacktrace
     */
    public int maxCapturedStackTraceDepth = DEFAULT_MAX_STACKTRACE_DEPTH;

    /**
     * How many stacktraces to collect within one interval of one second
     */
    public int maxCapturedStackTracesPerInterval = DEFAULT_MAX_STACKTRACES_PER_INTERVAL;

    /**
     * The rule logic to use for deciding which exceptions to include
     */
    public ExceptionRuleLogic ruleLogic;
}
