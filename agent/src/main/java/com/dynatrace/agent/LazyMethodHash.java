/*
 * Registers a synthetic method with the agent on the first get and caches the returned value,
 * using double-checked locking on a volatile field.
 */
package com.dynatrace.agent;

public class LazyMethodHash {

	private final String className;
	private final String methodName;
	/**
	 * -1 marks "not yet registered"; if registration itself returns -1, the next get registers
	 * again.
	 */
	private volatile long hash = -1;

	public LazyMethodHash(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public long get() {
		if (hash == -1) {
			synchronized (this) {
				if (hash == -1) {
					hash = Agent.registerSyntheticMethod(className, methodName);
				}
			}
		}
		return hash;
	}
}
