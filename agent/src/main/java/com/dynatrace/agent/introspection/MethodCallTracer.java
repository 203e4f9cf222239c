/*
 * Times a method from construction to end() when profiling is on, logging the elapsed nanoseconds
 * with the method's class and name at debug level; with profiling off, end() does nothing.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Logger;

public final class MethodCallTracer {
	
	private final boolean isProfiling;
	private final long start;	
	
	public MethodCallTracer(boolean isDebug, boolean isProfiling) { 
	        
		this.isProfiling = isProfiling;
		// Start time is read only when profiling; otherwise 0 is stored and never used.
		this.start = isProfiling ? System.nanoTime() : 0;
	}
	
	public void end(AgentMethod method) {
		
		if (isProfiling) {
			long duration = System.nanoTime() - start;
			Logger.logDebug("agent     ", method.getClassName() + "." + method.getMethodName() + " took " + duration + " ns");
		}
	}
}
