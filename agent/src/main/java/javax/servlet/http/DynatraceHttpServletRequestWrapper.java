package javax.servlet.http;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.impl.JavaxHttpServletRequestWrapper;

/**
 * A class to wrap an object of type javax.servlet.http.HttpServletRequest. Underlying logic is implemented by
 * JavaxHttpServletRequestWrapper.
 *
 */
public final class DynatraceHttpServletRequestWrapper {

    private DynatraceHttpServletRequestWrapper() {}

    /**
     * A null request yields null rather than a wrapper around null.
     */
    public static ServletRequestWrapperInterface createInstance(HttpServletRequest httpServletRequest) {
        if(httpServletRequest == null) {
            return null;
        }
        return new JavaxHttpServletRequestWrapper(httpServletRequest);
    }
}
