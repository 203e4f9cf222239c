package javax.servlet.http;

import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.introspection.servlet.impl.JavaxServletWrapper;

import javax.servlet.Servlet;

/**
 * A class to wrap an object of type javax.servlet.http.HttpServlet. Underlying logic is implemented by
 * JavaxServletWrapper.
 *
 */
public final class DynatraceHttpServletWrapper {

    private DynatraceHttpServletWrapper() {}

    /**
     * Accepts any object; only javax Servlet instances get wrapped, everything else including null
     * gives null.
     */
    public static ServletWrapperInterface createInstance(final Object servlet) {
        if (servlet instanceof Servlet) {
            return new JavaxServletWrapper((Servlet) servlet);
        }
        return null;
    }
}
