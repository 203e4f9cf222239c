/*
 * Holds two flags, data sent and errors seen. Each stays set once notified until reset clears both
 * together.
 */
package com.dynatrace.agent.measures.extensions;

public class JmxExtensionStatusTracker {

	private boolean hasSentData;
	private boolean hasErrors;

	public JmxExtensionStatusTracker() {
		super();
	}

	public void reset() {
		hasSentData = false;
		hasErrors = false;
	}

	public void notifyDataSent() {
		hasSentData = true;
	}

	public boolean hasSentData() {
		return hasSentData;
	}

	public void notifyError() {
		hasErrors = true;
	}

	public boolean hasErrors() {
		return hasErrors;
	}
}
