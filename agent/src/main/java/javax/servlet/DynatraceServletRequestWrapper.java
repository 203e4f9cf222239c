package javax.servlet;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.impl.JavaxHttpServletRequestWrapper;

import javax.servlet.http.HttpServletRequest;

/**
 * A class to wrap an object of type javax.servlet.ServletRequest. Underlying logic is implemented by
 * JavaxHttpServletRequestWrapper.
 *
 */
public final class DynatraceServletRequestWrapper {

    private DynatraceServletRequestWrapper() {}

    /**
     * Returns null for any request that is not an HttpServletRequest, including null itself, since
     * instanceof is false for null. Callers must handle a null wrapper.
     */
    public static ServletRequestWrapperInterface createInstance(final ServletRequest servletRequest) {
        if (servletRequest instanceof HttpServletRequest) {
            return new JavaxHttpServletRequestWrapper((HttpServletRequest) servletRequest);
        }
        return null;
    }
}
