/*
 * Wraps an already-typed jakarta HttpServletResponse in the agent's response wrapper interface; a
 * null response yields null instead of a wrapper.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxHttpServletResponseWrapper;

public final class DynatraceHttpServletResponseWrapper {
    private DynatraceHttpServletResponseWrapper() {
    }

    public static ServletResponseWrapperInterface createInstance(HttpServletResponse response) {
        if (response == null) {
            return null;
        }
        return new JavaxHttpServletResponseWrapper(response);
    }
}
