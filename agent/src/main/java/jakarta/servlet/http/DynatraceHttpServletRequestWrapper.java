/*
 * Wraps an already-typed jakarta HttpServletRequest in the agent's request wrapper interface,
 * mapping null to null rather than wrapping it.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxHttpServletRequestWrapper;

public final class DynatraceHttpServletRequestWrapper {
    private DynatraceHttpServletRequestWrapper() {
    }

    public static ServletRequestWrapperInterface createInstance(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        return new JavaxHttpServletRequestWrapper(request);
    }
}
