package javax.servlet;

import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.introspection.servlet.impl.JavaxServletWrapper;

/**
 * A class to wrap an object of type javax.servlet.Servlet. Underlying logic is implemented by
 * JavaxServletWrapper.
 *
 */
public final class DynatraceServletWrapper {

    private DynatraceServletWrapper() {}

    /**
     * Takes Object so any candidate can be passed. Anything that is not a javax Servlet, or null,
     * yields null.
     */
    public static ServletWrapperInterface createInstance(final Object servlet) {
        if (servlet instanceof Servlet) {
            return new JavaxServletWrapper((Servlet) servlet);
        }
        return null;
    }
}
