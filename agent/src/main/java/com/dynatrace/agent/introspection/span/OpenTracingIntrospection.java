/*
 * Caches one TracerFactory per tracer class through ClassValue, initialises it lazily with the
 * given OpenTracing classes, and asks it for a tracer built around the fallback object.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.util.classvalue.ClassValue;

public final class OpenTracingIntrospection {
    private static final ClassValue<TracerFactory> tracerFactoryClassValue = new ClassValue<TracerFactory>() {
        @Override
        protected TracerFactory initialize(Class<?> tracerClass) {
            return new TracerFactory();
        }
    };

    /**
     * A null factory or any Throwable, including errors, yields the fallback unchanged, so tracer
     * creation never fails the caller.
     */
    public Object CreateTracer(Object fallback, Class<?> scopeClass, Class<?> scopeManagerClass, Class<?> spanClass, Class<?> spanBuilderClass, Class<?> spanContextClass, Class<?> tracerClass) {
        try {
            TracerFactory tracerFactory = tracerFactoryClassValue.get(tracerClass);
            if (tracerFactory == null) {
                return fallback;
            }
            tracerFactory.lazyInit(scopeClass, scopeManagerClass, spanClass, spanBuilderClass, spanContextClass, tracerClass);
            return tracerFactory.createTracer(fallback);
        } catch (Throwable t) {
            return fallback;
        }
    }
}
