package com.dynatrace.agent.casp;

import com.dynatrace.agent.constants.ProtobufEnums;

public interface SupportAlertSubmitterParameters {

    ProtobufEnums.SUPPORT_ALERT_TYPE getSupportAlertType();

    boolean isDebugEnabled();

    /**
     * Upper bound on alerts per SupportAlertSubmitter instance.
     */
    long getMaximumNumberOfSupportAlerts();

}
