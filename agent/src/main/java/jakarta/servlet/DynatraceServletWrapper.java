/*
 * Wraps any object that is a jakarta Servlet in the agent's servlet wrapper interface; other
 * objects and null yield null.
 */
package jakarta.servlet;

import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxServletWrapper;

/**
 * Hides the cast to {@code jakarta.servlet.Servlet}.
 */
public final class DynatraceServletWrapper {
    private DynatraceServletWrapper() {
    }

    public static ServletWrapperInterface createInstance(Object servlet) {
        if (servlet instanceof Servlet) {
            return new JavaxServletWrapper((Servlet) servlet);
        }
        return null;
    }
}
