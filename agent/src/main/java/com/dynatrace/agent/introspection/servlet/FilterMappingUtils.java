/*
 * Collects the URL patterns a servlet filter applies to, using reflection so it needs neither the
 * javax nor the jakarta classes. getMappings asks the filter config for the filter name and looks
 * up that filter's registration on the servlet context. It then merges the registration's direct
 * URL patterns with the URL patterns of each servlet the filter is mapped to by name, which
 * ReflectiveServletWrapper resolves. A null config, context, filter name, lookup method or
 * registration yields an empty set rather than an error.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.introspection.servlet.wrapper.ReflectiveServletWrapper;
import com.dynatrace.agent.util.classvalue.MethodClassValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FilterMappingUtils {

    /**
     * Each field names a method to be called reflectively on whatever object is passed;
     * getFilterRegistration is the only one that takes an argument, the filter name as a String.
     */
    private static final MethodClassValue<String> getFilterName = new MethodClassValue<>("getFilterName");
    private static final MethodClassValue<Object> getFilterRegistration = new MethodClassValue<>("getFilterRegistration", String.class);
    private static final MethodClassValue<Collection<String>> getUrlPatternMappings = new MethodClassValue<>("getUrlPatternMappings");
    private static final MethodClassValue<Collection<String>> getServletNameMappings = new MethodClassValue<>("getServletNameMappings");

    public static Collection<String> getMappings(Object filterConfig, Object servletContext) throws InvocationTargetException, IllegalAccessException {
        if (filterConfig == null || servletContext == null) {
            return Collections.emptySet();
        }
        Object filterRegistration = invokeGetFilterRegistration(filterConfig, servletContext);
        if (filterRegistration == null) {
            return Collections.emptySet();
        }
        // A HashSet drops duplicates, so a pattern listed directly and again under a mapped
        // servlet appears once; iteration order is not defined.
        Set<String> mappings = new HashSet<>();
        Collection<String> urlPatternMappings = getUrlPatternMappings.invoke(filterRegistration);
        if (urlPatternMappings != null) {
            mappings.addAll(urlPatternMappings);
        }
        Collection<String> servletNameMappings = getServletNameMappings.invoke(filterRegistration);
        if (servletNameMappings != null) {
            for (String servletName : servletNameMappings) {
                Collection<String> servletMappings = ReflectiveServletWrapper.getMappings(servletName, servletContext);
                if (!servletMappings.isEmpty()) {
                    mappings.addAll(servletMappings);
                }
            }
        }
        return mappings;
    }

    private static Object invokeGetFilterRegistration(Object filterConfig, Object servletContext) throws InvocationTargetException, IllegalAccessException {
        String filterName = getFilterName.invoke(filterConfig);
        if (filterName == null) {
            return null;
        }
        // The method is looked up on the context's runtime class; a null result means that class
        // offers no getFilterRegistration(String), and this is treated like an unknown filter.
        Method method = getFilterRegistration.get(servletContext.getClass());
        if (method == null) {
            return null;
        }
        return method.invoke(servletContext, filterName);
    }

}
