/*
 * AsyncApiCall variant that adds a link under the artificial node as DistributedTracingHeaders and
 * records, once per instance, whether the agent configuration treats the sensor as trace-context
 * aware.
 */
package com.dynatrace.agent;

public class AsyncApiCallWithDistributedTracingHeaders extends AsyncApiCall {

    private final boolean isTraceContextEnabled;
    private DistributedTracingHeaders serializedLinkToServer;

    public AsyncApiCallWithDistributedTracingHeaders(Sensor sensor, long methodHashId) {
        super(sensor, methodHashId);
        // Evaluated only at construction, so later configuration changes do not alter this
        // instance's answer.
        isTraceContextEnabled = Agent.getConfig().isTraceContextAware(sensor);
    }

    @Override
    protected final boolean isTraceContextEnabled() {
        return isTraceContextEnabled;
    }

    public DistributedTracingHeaders getSerializedLinkToServer() {
        return serializedLinkToServer;
    }

    @Override
    protected final void internalCreateLink(boolean isSyncLink) {
        // Set inside start, so the getter returns null until start has run.
        serializedLinkToServer = artificialPath.addLinkAndGetDistributedTracingHeaders(isSyncLink, sensor.getSensorId());
        if (sensor.isDebug()) {
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
                    "Inserted link (sync=%b) under artificial node. link=%s", isSyncLink, serializedLinkToServer);
        }
    }
}
