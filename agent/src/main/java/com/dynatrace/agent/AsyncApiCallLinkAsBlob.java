/*
 * AsyncApiCall variant that stores the link placed under the artificial node as a byte array;
 * getSerializedLinkToServer returns null until start has run.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.util.HexUtil;

public class AsyncApiCallLinkAsBlob extends AsyncApiCall {

    private byte[] serializedLinkToServer;

    public AsyncApiCallLinkAsBlob(Sensor sensor, long methodHashId) {
        super(sensor, methodHashId);
    }

    public byte[] getSerializedLinkToServer() {
        return serializedLinkToServer;
    }

    @Override
    protected final void internalCreateLink(boolean isSyncLink) {
        // Called by start after the node is entered and before it is suspended; start() passes
        // isSyncLink true.
        serializedLinkToServer = artificialPath.addLinkAndGetBlob(isSyncLink, sensor.getSensorId());
        if (sensor.isDebug()) {
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
                    "Inserted link (sync=%b) under artificial node. link=%s", isSyncLink,
                    HexUtil.bytesToHexString(serializedLinkToServer));
        }
    }
}
