package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.util.concurrent.Executor;

/**
 * This executor runs the passed callback directly on the calling thread. In addition, it catches the exception in case the runnable throws one.
 */
public class CqlCallbackDirectExecutor implements Executor {

	/**
	 * Created lazily without synchronization, so concurrent first calls may create separate
	 * instances. This does no harm because the executor holds no state.
	 */
	private static CqlCallbackDirectExecutor instance;

	@Override
	public void execute(Runnable command) {
		try {
			command.run();
		} catch (Exception e) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebugF("cql       ", "Exception in direct executor for cql-future callbacks: %s", e.getMessage());
			}
		}
	}

	public static Executor instance() {
		if (instance == null) {
			instance = new CqlCallbackDirectExecutor();
		}
		return instance;
	}

}
