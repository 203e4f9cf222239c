/*
 * Pairs an AgentClass with a method name. The constructor is package-private, so code outside this
 * package gets instances through AgentClass.method.
 */
package com.dynatrace.agent.introspection;

public class AgentMethod {

	final private AgentClass clazz;
	final private String methodName;

	AgentMethod(AgentClass clazz, String methodName) {
		this.clazz = clazz;
		this.methodName = methodName;
	}

	public String getClassName() {
		return clazz.getClassName();
	}

	public String getMethodName() {
		return methodName;
	}
}
