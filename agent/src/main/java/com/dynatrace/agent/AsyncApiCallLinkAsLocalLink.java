/*
 * AsyncApiCall variant that places a local link handle under the artificial node instead of a
 * serialized link; getLocalLink returns null until start has run.
 */
package com.dynatrace.agent;

public class AsyncApiCallLinkAsLocalLink extends AsyncApiCall {

    private LocalLink localLink;

    public AsyncApiCallLinkAsLocalLink(Sensor sensor, long methodHashId) {
        super(sensor, methodHashId);
    }

    public LocalLink getLocalLink() {
        return localLink;
    }

    /**
     * Passed as the allowed local path count for the new link handle; the default is 0 and
     * subclasses may override it.
     */
    protected int getNumAllowedLocalPathsUnderArtificialNode() {
        return 0;
    }

    @Override
    protected final void internalCreateLink(boolean isSyncLink) {
        final long localPathHandle = artificialPath.addLocalLinkHandle(sensor.getSensorId(), isSyncLink, getNumAllowedLocalPathsUnderArtificialNode());
        // Wrapped with 1 as the second LocalLink value, unlike the base class's
        // getLinkForArtificialPath, which uses 0.
        localLink = new LocalLink(localPathHandle, 1);
        if (sensor.isDebug()) {
            Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
                    "Inserted local link (sync=%b) under artificial node. tag=%s", isSyncLink, localLink);
        }
    }
}
