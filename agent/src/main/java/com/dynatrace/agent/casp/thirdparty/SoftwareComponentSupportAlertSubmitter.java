/*
 * Logs a software component extraction failure as a warning, then forwards it to a generic
 * SupportAlertSubmitter configured for the SOFTWARE_COMPONENT_EXTRACTION_PROBLEM alert type, the
 * extraction debug flag and a maximum alert count taken from an agent option.
 */
package com.dynatrace.agent.casp.thirdparty;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.casp.SubmitterService;
import com.dynatrace.agent.casp.SupportAlertSubmitter;
import com.dynatrace.agent.casp.SupportAlertSubmitterParameters;
import com.dynatrace.agent.casp.SystemPropertyWrapper;
import com.dynatrace.agent.casp.log.CaspLoggerFacade;
import com.dynatrace.agent.constants.ProtobufEnums;

public class SoftwareComponentSupportAlertSubmitter {

    private final SupportAlertSubmitter supportAlertSubmitter;

    public SoftwareComponentSupportAlertSubmitter(SystemPropertyWrapper systemPropertyWrapper, SubmitterService submitterService) {
        supportAlertSubmitter = new SupportAlertSubmitter(systemPropertyWrapper, SUPPORT_ALERT_SUBMITTER_PARAMETERS, submitterService);
    }

    /**
     * Static, so it is initialized with the class, before the constructor above reads it, even
     * though it appears later.
     */
    private static final SupportAlertSubmitterParameters SUPPORT_ALERT_SUBMITTER_PARAMETERS = new SupportAlertSubmitterParameters() {
        @Override
        public ProtobufEnums.SUPPORT_ALERT_TYPE getSupportAlertType() {
            return ProtobufEnums.SUPPORT_ALERT_TYPE.SOFTWARE_COMPONENT_EXTRACTION_PROBLEM;
        }

        @Override
        public boolean isDebugEnabled() {
            return DebugFlags.debugLogSoftwareComponentExtractionJava;
        }

        @Override
        public long getMaximumNumberOfSupportAlerts() {
            // Maximum count of alerts of this type handed to the generic submitter, read from the
            // agent option on each call.
            return AgentOptions.optionSoftwareComponentExtractionMaximumNumberOfSupportAlertsJava;
        }
    };

    public void submit(Class<?> reportingClass, String message, Exception exception) {
        // The warning is logged on every call, before the exception is forwarded.
        CaspLoggerFacade.warning(exception, message);
        supportAlertSubmitter.submit(reportingClass, message, exception);
    }
}
