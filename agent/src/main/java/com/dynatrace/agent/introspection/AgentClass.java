package com.dynatrace.agent.introspection;

/**
 * Wrapper around a string containing a fully qualified class name.
 */
public class AgentClass {

	final private String className;

	public AgentClass(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Each call creates a new AgentMethod bound to this class name.
	 */
	public AgentMethod method(String methodName) {
		return new AgentMethod(this, methodName);
	}
}
