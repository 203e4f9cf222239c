/*
 * AsyncApiCall variant whose start enters and suspends the artificial node without adding any link
 * under it.
 */
package com.dynatrace.agent;

public class AsyncApiCallNoLink extends AsyncApiCall {

    public AsyncApiCallNoLink(Sensor sensor, long methodHashId) {
        super(sensor, methodHashId);
    }

    @Override
    protected final void internalCreateLink(boolean isSyncLink) {
        // do nothing
    }
}
