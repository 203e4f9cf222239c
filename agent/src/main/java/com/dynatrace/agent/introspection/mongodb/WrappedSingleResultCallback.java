package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.AsyncApiCall;

/**
 * Interface for wrapped objects, adding needed methods for wrapping callbacks.
 */
public interface WrappedSingleResultCallback {
    /**
     * On the proxy this replaces any artificial node already attached to the callback.
     */
    void extendWithAsyncApiCall(AsyncApiCall asyncApiCall);

    void createAttachments();
}
