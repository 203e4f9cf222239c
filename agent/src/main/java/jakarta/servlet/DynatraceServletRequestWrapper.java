/*
 * Turns a jakarta ServletRequest into the agent's request wrapper interface, returning null for
 * anything that is not an HTTP request, null included, so the HTTP cast stays inside this class.
 */
package jakarta.servlet;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxHttpServletRequestWrapper;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Hides the cast to {@code jakarta.servlet.http.HttpServletRequest}.
 */
public final class DynatraceServletRequestWrapper {
    private DynatraceServletRequestWrapper() {
    }

    public static ServletRequestWrapperInterface createInstance(ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            return new JavaxHttpServletRequestWrapper((HttpServletRequest) request);
        }
        return null;
    }
}
