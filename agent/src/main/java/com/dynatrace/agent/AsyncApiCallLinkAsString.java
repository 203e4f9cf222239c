/*
 * AsyncApiCall variant that stores the link under the artificial node as a String from
 * addLinkAndGetString; the getter returns null before start.
 */
package com.dynatrace.agent;

public class AsyncApiCallLinkAsString extends AsyncApiCall {

    private String serializedLinkToServer;

    public AsyncApiCallLinkAsString(Sensor sensor, long methodHashId) {
        super(sensor, methodHashId);
    }

    public String getSerializedLinkToServer() {
        return serializedLinkToServer;
    }

    @Override
    protected final void internalCreateLink(boolean isSyncLink) {
        // Runs inside start between node entry and suspension, so the string is set once start
        // returns.
        serializedLinkToServer = artificialPath.addLinkAndGetString(isSyncLink, sensor.getSensorId());
        if (sensor.isDebug()) {
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
                    "Inserted link (sync=%b) under artificial node. link=%s", isSyncLink, serializedLinkToServer);
        }
    }
}
