/*
 * Reads header values, header names and the content type from a response object of unknown class
 * by calling its public getHeaders, getHeaderNames and getContentType methods through reflection.
 * Each accessor looks up its Method on first use and caches it next to a flag. Once the lookup
 * fails, the return type is rejected, or an invocation throws one of the exceptions that clear the
 * flag, later calls return null without reflecting again. Collection results are handed back as
 * Enumerations.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public final class ReflectiveServlet30Accessor {
    private static final Class<?>[] PARAMS_STRING = Reflection.parameters(String.class);

    private final Object response;

    /**
     * Rejecting null here lets every accessor call response.getClass() without checking it.
     */
    public ReflectiveServlet30Accessor(final Object response) {
        if (response == null) {
            throw new NullPointerException();
        }
        this.response = response;
    }

    /**
     * The flag starts true so the first call attempts the lookup. A true flag with a null Method
     * means no lookup has happened yet.
     */
    private boolean hasGetHeadersMethod = true;
    private Method getHeadersMethod;

    public Enumeration getHeaders(final String name) {
        if (hasGetHeadersMethod) {
            if (getHeadersMethod == null) {
                getHeadersMethod = Reflection.findPublicMethod(response.getClass(), "getHeaders", PARAMS_STRING);
                // A getHeaders returning any type other than Collection is treated as absent, so
                // the cast below cannot fail on it.
                hasGetHeadersMethod = getHeadersMethod != null && getHeadersMethod.getReturnType().getName().equals("java.util.Collection");
            }
        }
        if (!hasGetHeadersMethod) {
            return null;
        }

        try {
            final Collection<?> result = (Collection<?>) getHeadersMethod.invoke(response, name);
            if (result == null) {
                return null;
            }

            // A collection ["a","b"] becomes an enumeration yielding "a" then "b". A null
            // collection gives null, not an empty enumeration.
            return Collections.enumeration(result);
        } catch (final IllegalAccessException e) {
            // This disables the method for this instance. Exceptions thrown by the target method
            // are handled the same way as access failures.
            hasGetHeadersMethod = false;
            // fall-through
        } catch (final InvocationTargetException e) {
            hasGetHeadersMethod = false;
            // fall-through
        }

        return null;
    }
    
    private boolean hasGetHeaderNamesMethod = true;
    private Method getHeaderNamesMethod;

    public Enumeration getHeaderNames() {
        if (hasGetHeaderNamesMethod) {
            if (getHeaderNamesMethod == null) {
                getHeaderNamesMethod = Reflection.findPublicMethod(response.getClass(), "getHeaderNames", Reflection.NO_PARAMS);
                // The same Collection return-type rule as for getHeaders applies here.
                hasGetHeaderNamesMethod = getHeaderNamesMethod != null && getHeaderNamesMethod.getReturnType().getName().equals("java.util.Collection");
            }
        }
        if (!hasGetHeaderNamesMethod) {
            return null;
        }

        try {
            final Collection<?> result = (Collection<?>) getHeaderNamesMethod.invoke(response, Reflection.NO_ARGUMENTS);
            if (result == null) {
                return null;
            }

            return Collections.enumeration(result);
        } catch (final IllegalAccessException e) {
            hasGetHeaderNamesMethod = false;
            // fall-through
        } catch (final InvocationTargetException e) {
            hasGetHeaderNamesMethod = false;
            // fall-through
        }

        return null;
    }
    
    private boolean hasGetContentTypeMethod = true;
    private Method getContentTypeMethod;

    public String getContentType() {
        if (hasGetContentTypeMethod) {
            if (getContentTypeMethod == null) {
                getContentTypeMethod = Reflection.findPublicMethod(response.getClass(), "getContentType", Reflection.NO_PARAMS);
                // Unlike the header accessors, the return type is not checked, so the String cast
                // below depends on the method returning a String.
                hasGetContentTypeMethod = getContentTypeMethod != null;
            }
        }

        if (!hasGetContentTypeMethod) {
        	return null;
        }

		try {
        	return (String)getContentTypeMethod.invoke(response, Reflection.NO_ARGUMENTS);
        } catch (final IllegalAccessException e) {
			hasGetContentTypeMethod = false;
        } catch (final IllegalArgumentException e) {
			hasGetContentTypeMethod = false;
        } catch (final InvocationTargetException e) {
			hasGetContentTypeMethod = false;
        } catch (final IllegalAccessError e) {
        	// fall-through
        }
        
        // An IllegalAccessError leaves the flag set, so the next call retries the invocation. The
        // other caught exceptions disable the method.
        return null;
    }
}
