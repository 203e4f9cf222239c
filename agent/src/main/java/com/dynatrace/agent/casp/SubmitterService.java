/*
 * Forwards a numeric alert type, message and extra text to the agent's shared alert submitter.
 */
package com.dynatrace.agent.casp;

import com.dynatrace.agent.Agent;

public class SubmitterService {

    public void submit(int supportAlertType, String message, String additional) {
        Agent.getAlertSubmitter().submitSupportAlert(supportAlertType, message, additional);
    }
}
