/*
 * Finds an OpenTracing adapter tracer class that fits the application's OpenTracing API classes,
 * then creates tracers from it. lazyInit checks the 0.32 adapter package against the six API
 * classes it is given. If that fails, it tries the 0.31 package unless an agent option disables
 * it, and stores the first class that passes in a volatile field. createTracer reads that field
 * and either builds a new adapter tracer or hands back the caller's fallback. Until lazyInit has
 * cached a class, createTracer always returns the fallback.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.Reflection;

/**
 * Tries to load an OpenTracing adapter for a tracer that is compatible with the currently used
 * implementation. The OpenTracing 0.32 adapter is tried first, then the 0.31 adapter.
 */
public final class TracerFactory
{
    /**
     * Stays null until a version passes validation. It is volatile so a class cached by one
     * thread's lazyInit is seen by createTracer on another thread.
     */
    private volatile Class<?> cachedTracerClass;

    public TracerFactory()
    {

    }

    /**
     * Returns at once once a class is cached. While none is cached, every call repeats the whole
     * lookup: on the first call, after both versions failed, or after 0.31 was skipped by the
     * option. A null argument throws when its class loader is read, and that is handled like any
     * other failure.
     */
    public void lazyInit(
    	Class<?> scopeClass, 
    	Class<?> scopeManagerClass,
    	Class<?> spanClass,
    	Class<?> spanBuilderClass, 
    	Class<?> spanContextClass,
    	Class<?> tracerClass)
    {
    	try
	    {
			if (this.cachedTracerClass != null)
			{
				return;
			}
			
			if (DebugFlags.debugOpenTracingIntrospectionJava == true)
			{
				Logger.logDebug("opentracng", Logger.Padding.INFO, "Trying implementation of OpenTracing 0.32 API");
			}
			
			// we can only cache compatible tracer classes
			this.cachedTracerClass = validateOpenTracingImpl(
				"com.dynatrace.agent.introspection.span.opentracing_0_32",
				scopeClass,
				scopeManagerClass,
				spanClass,
				spanBuilderClass,
				spanContextClass,
				tracerClass);
			
			return;
	    }
	    catch (Throwable t1)
	    {
	    	// just continue
	    	try
	    	{
	    		if (DebugFlags.debugOpenTracingIntrospectionJava == true)
	    		{
	    			Logger.logDebug("opentracng", Logger.Padding.ABORT, "Failed to create tracer: " + t1.getMessage());
	    		}
	    		
	    		// OpenTracing 0.31 can be explicitly disabled by an agent option
	    		if (AgentOptions.optionDisableOpenTracing031IntrospectionJava == true)
				{
	    			this.cachedTracerClass = null;
					return;
				}
				
				if (DebugFlags.debugOpenTracingIntrospectionJava == true)
				{
					Logger.logDebug("opentracng", Logger.Padding.INFO, "Trying implementation of OpenTracing 0.31 API");
				}
				
				// we can only cache compatible tracer classes
				this.cachedTracerClass = validateOpenTracingImpl(
					"com.dynatrace.agent.introspection.span.opentracing_0_31",
					scopeClass,
					scopeManagerClass,
					spanClass,
					spanBuilderClass,
					spanContextClass,
					tracerClass);
				
				return;
	    	}
	    	catch (Throwable t2)
	    	{
	    		if (DebugFlags.debugOpenTracingIntrospectionJava == true)
				{
					Logger.logDebug("opentracng", Logger.Padding.ABORT, "Failed to create tracer: " + t2.getMessage());
				}
	    	}
	    	
	    	// Reached only when the 0.31 attempt also threw, so createTracer keeps returning its
	    	// fallback.
	    	this.cachedTracerClass = null;
	    }
    }
    
    /**
     * Returns the fallback when nothing is cached or when the fallback already is an instance of
     * the cached class. Otherwise it builds a new instance through the no-argument constructor.
     * Any exception during that step also yields the fallback, so a caller always gets an object
     * back.
     */
    public Object createTracer(Object fallback)
    {
    	try
    	{
    		if ((this.cachedTracerClass == null) || (this.cachedTracerClass.isInstance(fallback) == true))
        	{
        		return fallback;
        	}
        	
        	Object res = this.cachedTracerClass.newInstance();

        	if (DebugFlags.debugOpenTracingIntrospectionJava == true)
			{
				Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(res));
			}

            return res;
    	}
    	catch (Throwable t)
    	{
    		 return fallback;
    	}
    }
    
    public Class<?> getTracerClass()
    {
    	return this.cachedTracerClass;
    }
    
    /**
     * Loads each adapter class by packageName plus a fixed simple name, without initializing it,
     * through the class loader of the matching API class. A missing class throws
     * ClassNotFoundException to lazyInit. The tracer class is looked up first but validated last,
     * after the other five pairs.
     */
    private static Class<?> validateOpenTracingImpl(String packageName, 
    	Class<?> scopeClass, 
    	Class<?> scopeManagerClass,
    	Class<?> spanClass,
    	Class<?> spanBuilderClass, 
    	Class<?> spanContextClass,
    	Class<?> tracerClass) throws ClassNotFoundException
    {
    	Class<?> dynatraceTracerClass = Class.forName(packageName + ".DynatraceTracer", false, tracerClass.getClassLoader());
    	ClassUtils.validate(Class.forName(packageName + ".DynatraceScope", false, scopeClass.getClassLoader()), scopeClass);
    	ClassUtils.validate(Class.forName(packageName + ".DynatraceScopeManager", false, scopeManagerClass.getClassLoader()), scopeManagerClass);
    	ClassUtils.validate(Class.forName(packageName + ".DynatraceSpan", false, spanClass.getClassLoader()), spanClass);
    	ClassUtils.validate(Class.forName(packageName + ".DynatraceSpanBuilder", false, spanBuilderClass.getClassLoader()), spanBuilderClass);
    	ClassUtils.validate(Class.forName(packageName + ".DynatraceSpanContext", false, spanContextClass.getClassLoader()), spanContextClass);
    	ClassUtils.validate(dynatraceTracerClass, tracerClass);
    	
    	return dynatraceTracerClass;
    }
}
