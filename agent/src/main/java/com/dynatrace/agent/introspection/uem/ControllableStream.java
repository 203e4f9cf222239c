package com.dynatrace.agent.introspection.uem;

import java.io.IOException;

/**
 * Stream that can be deactivated, flushed, or flushed and closed with errors suppressed.
 */
public interface ControllableStream {
    void deactivate();
    void flushAndCloseSilently();
    void flush() throws IOException;
}
