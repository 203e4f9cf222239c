package javax.servlet.http;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.impl.JavaxHttpServletResponseWrapper;

/**
 * A class to wrap an object of type javax.servlet.http.HttpServletResponse. Underlying logic is implemented by
 * JavaxHttpServletResponseWrapper.
 *
 */
public final class DynatraceHttpServletResponseWrapper {

    private DynatraceHttpServletResponseWrapper() {}

    /**
     * A null response yields null instead of a wrapper around null.
     */
    public static ServletResponseWrapperInterface createInstance(HttpServletResponse httpServletResponse) {
        if(httpServletResponse == null) {
            return null;
        }
        return new JavaxHttpServletResponseWrapper(httpServletResponse);
    }
}
