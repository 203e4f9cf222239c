package com.dynatrace.agent.states;

/**
 * This class is used to handle the thread local state in relation to the entry
 * point semantics.
 */
public final class EntryPointTracker {
	/* invocation id of the sensor that entered, -1 if none */
	private int entryPointInvocationId;

	/**
	 * Starts with nothing entered, so the id is -1 until tryToEnter succeeds.
	 */
	public EntryPointTracker() {
		forceReset();
	}

	public boolean isEntered() {
		return entryPointInvocationId != -1;
	}

	public boolean wasEnteredBy(int curInvocationId) {
		return entryPointInvocationId == curInvocationId;
	}

	/**
	 * Re-entering with the same invocation id succeeds and changes nothing, so nested calls of one
	 * invocation keep ownership; a different id is refused while entered.
	 */
	public boolean tryToEnter(int curInvocationId) {
		if (entryPointInvocationId != -1 && entryPointInvocationId != curInvocationId)
			/* we are already in the entry point with another sensor invocation */
			return false;

		entryPointInvocationId = curInvocationId;
		return true;
	}

	/**
	 * Only the invocation that entered can leave; any other id leaves the state untouched and
	 * returns false.
	 */
	public boolean tryToLeave(int curInvocationId) {
		if (wasEnteredBy(curInvocationId)) {
			/* we are leaving the entry point with the right sensor invocation */
			forceReset();
			return true;
		}

		return false;
	}

	public int getEntryId() {
		return entryPointInvocationId;
	}

	/**
	 * Unconditionally drops ownership, whoever entered; the id -1 means "not entered", so real
	 * invocation ids must never be -1.
	 */
	public void forceReset() {
		entryPointInvocationId = -1;
	}
}
