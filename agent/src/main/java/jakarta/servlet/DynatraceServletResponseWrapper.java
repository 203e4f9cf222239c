/*
 * Turns a jakarta ServletResponse into the agent's response wrapper interface. A non-HTTP response
 * or null yields null, since instanceof is false for both, and the cast to HttpServletResponse
 * stays confined here.
 */
package jakarta.servlet;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxHttpServletResponseWrapper;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Hides the cast to {@code jakarta.servlet.http.HttpServletResponse}.
 */
public final class DynatraceServletResponseWrapper {
    private DynatraceServletResponseWrapper() {
    }

    public static ServletResponseWrapperInterface createInstance(ServletResponse response) {
        if (response instanceof HttpServletResponse) {
            return new JavaxHttpServletResponseWrapper((HttpServletResponse) response);
        }
        return null;
    }
}
