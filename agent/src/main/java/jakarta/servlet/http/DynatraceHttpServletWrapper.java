/*
 * Wraps an object in the agent's servlet wrapper interface when it is a jakarta Servlet. The
 * parameter is typed as Object, so callers need no servlet type; any other object yields null.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxServletWrapper;

import jakarta.servlet.Servlet;

public final class DynatraceHttpServletWrapper {
    private DynatraceHttpServletWrapper() {
    }

    public static ServletWrapperInterface createInstance(Object servlet) {
        if (servlet instanceof Servlet) {
            return new JavaxServletWrapper((Servlet) servlet);
        }
        return null;
    }
}
