package javax.servlet;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.impl.JavaxHttpServletResponseWrapper;

import javax.servlet.http.HttpServletResponse;

/**
 * A class to wrap an object of type javax.servlet.ServletResponse. Underlying logic is implemented by
 * JavaxHttpServletResponseWrapper.
 *
 */
public final class DynatraceServletResponseWrapper {

    private DynatraceServletResponseWrapper() {}

    /**
     * Returns null when the response is not an HttpServletResponse or is null. Only HTTP responses
     * get a JavaxHttpServletResponseWrapper here.
     */
    public static ServletResponseWrapperInterface createInstance(final ServletResponse servletResponse) {
        if (servletResponse instanceof HttpServletResponse) {
            return new JavaxHttpServletResponseWrapper((HttpServletResponse) servletResponse);
        }
        return null;
    }
}
