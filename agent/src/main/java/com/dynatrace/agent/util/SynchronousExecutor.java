/*
 * Runs each submitted command immediately on the calling thread, through a single shared instance.
 */
package com.dynatrace.agent.util;

import java.util.concurrent.Executor;

public final class SynchronousExecutor implements Executor {

	public static final Executor INSTANCE = new SynchronousExecutor();
	
	private SynchronousExecutor() {
		// private name space
	}
	
	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
