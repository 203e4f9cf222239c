/*
 * Reports attack-detection problems as support alerts, at most one per reporting class for each
 * instance. logAndSubmit first logs a warning through the shared FlawFinderSensor, then calls
 * submit. submit checks a set of classes already reported and forwards only a class's first report
 * to the wrapped SupportAlertSubmitter. That submitter is built with fixed parameters: the
 * attack-detection alert type, the flaw-finder log debug flag and a maximum alert count from agent
 * options.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.casp.SubmitterService;
import com.dynatrace.agent.casp.SupportAlertSubmitter;
import com.dynatrace.agent.casp.SupportAlertSubmitterParameters;
import com.dynatrace.agent.casp.SystemPropertyWrapper;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.util.WeakHashSet;

public class AttackDetectionSupportAlertSubmitter {
    private final SupportAlertSubmitter supportAlertSubmitter;
    private static final SupportAlertSubmitterParameters SUPPORT_ALERT_SUBMITTER_PARAMETERS =
        new SupportAlertSubmitterParameters() {
            @Override
            public ProtobufEnums.SUPPORT_ALERT_TYPE getSupportAlertType() {
                return ProtobufEnums.SUPPORT_ALERT_TYPE.ATTACK_DETECTION_PROBLEM;
            }

            @Override
            public boolean isDebugEnabled() {
                return DebugFlags.debugLogFlawFinderJava;
            }

            @Override
            public long getMaximumNumberOfSupportAlerts() {
                // The option field is read on each call, so the limit follows the option's current
                // value.
                return AgentOptions.optionAttackDetectionMaximumNumberOfSupportAlertsJava;
            }
        };

    /**
     * Classes already reported by this instance; all access is synchronized on the set itself.
     */
    private final WeakHashSet<Class<?>> reportedClasses = new WeakHashSet<Class<?>>();

    public void logAndSubmit(Class<?> reportingClass, String message, Throwable throwable) {
        FlawFinderSensor.get().logException(Logger.LogLevel.WARNING, message, throwable);
        submit(reportingClass, message, throwable);
    }

    public void submit(Class<?> reportingClass, String message, Throwable throwable) {
        // each reporting class is submitted at most once per instance
        synchronized (reportedClasses) {
            // add returns false for a class already present, so repeat reports stop here.
            if (!reportedClasses.add(reportingClass)) {
                return;
            }
        }
        // Runs outside the lock, so a slow submission does not block other reporters from checking
        // the set.
        supportAlertSubmitter.submit(reportingClass, message, throwable);
    }

    /**
     * Package-private; the property wrapper and submitter service are passed unchanged to the
     * wrapped SupportAlertSubmitter.
     */
    AttackDetectionSupportAlertSubmitter(SystemPropertyWrapper systemPropertyWrapper, SubmitterService submitterService) {
        super();
        supportAlertSubmitter =
            new SupportAlertSubmitter(systemPropertyWrapper, SUPPORT_ALERT_SUBMITTER_PARAMETERS, submitterService);
    }
}
