/*
 * Holds an optional unzipping stream and an optional zipping stream, each set through its own
 * setter, and passes the ControllableStream calls on to whichever of them is set; a stream not yet
 * set is skipped, so calls made before either setter do nothing.
 */
package com.dynatrace.agent.introspection.uem;

import java.io.IOException;

/**
 * contains the references to gzipper and unzipper streams to be able to
 * close/flush them in the right order.
 *
 */
public class GzipStreams implements ControllableStream {
    private ControllableStream unzippingStream;

    private ControllableStream zippingStream;

    public void setUnzippingStream(ControllableStream unzippingStreamToSet) {
        unzippingStream = unzippingStreamToSet;
    }

    public void setZippingStream(ControllableStream zippingStreamToSet) {
        zippingStream = zippingStreamToSet;
    }

    /**
     * The unzipping stream is always flushed and closed before the zipping stream.
     */
    public void flushAndCloseSilently() {
        if (null != unzippingStream) {
            unzippingStream.flushAndCloseSilently();
        }
        if (null != zippingStream) {
            zippingStream.flushAndCloseSilently();
        }
    }

    /**
     * The unzipping stream keeps running as before.
     */
    public void deactivate() {
        // only the zipping stream is deactivated
        if (null != zippingStream) {
            zippingStream.deactivate();
        }
    }

    public ControllableStream getUnzippingStream() {
        return unzippingStream;
    }

    /**
     * If flushing the unzipping stream throws, the exception propagates and the zipping stream is
     * not flushed.
     */
    public void flush() throws IOException {
        if (null != unzippingStream) {
            unzippingStream.flush();
        }
        if (null != zippingStream) {
            zippingStream.flush();
        }
    }
}
