package com.dynatrace.agent.sdk;

/**
 * Lifecycle states of a traced node: CREATED, then STARTED or a start failure, then an end state;
 * IGNORED marks nodes that are not traced.
 */
enum NodeState {

	/*!
	 * initial state
	 */
	CREATED(),

	/*!
	 * node started
	 */
	STARTED(),

	/*!
	 * failed to start the subpath
	 */
	START_SUBPATH_FAILED(),

	/*!
	 * failed to send the method enter
	 */
	START_METHOD_ENTER_FAILED(),

	/*!
	 * ended normally
	 */
	ENDED_NORMAL(),

	/*!
	 * ended with an error
	 */
	ENDED_WITH_ERROR(),

	/*!
	 * failed to send the method exit
	 */
	END_METHOD_EXIT_FAILED(),

	/*!
	 * ignored
	 */
	IGNORED(),

}
