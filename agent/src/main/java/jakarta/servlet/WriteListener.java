/*
 * Callback contract for when servlet output can be written, or when writing fails.
 */
package jakarta.servlet;

import java.util.EventListener;

public interface WriteListener extends EventListener {
    void onWritePossible();
    void onError(final Throwable t);
}
