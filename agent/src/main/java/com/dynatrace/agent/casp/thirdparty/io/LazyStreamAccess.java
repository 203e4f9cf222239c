package com.dynatrace.agent.casp.thirdparty.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to the content of an archive entry, opening the stream only when asked for. The
 * stream that was opened last is closed by {@link #close()}.
 */
public abstract class LazyStreamAccess implements Closeable {

    /**
     * The stream opened by {@link #getInputStream()}, or null if none was opened.
     */
    protected InputStream openedStream;

    public abstract InputStream getInputStream() throws IOException;

    @Override
    public void close() throws IOException {
        // A no-op when the visitor never read the entry.
        if (openedStream != null) {
            try {
                openedStream.close();
            } finally {
                // Reset in finally so a failing close is not retried by a second close.
                openedStream = null;
            }
        }
    }
}
