package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.GraalNativeUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GraalNativeCoreIntrospection {
	/**
	 * Static so that even several instances load the native library at most once.
	 */
	final private static AtomicBoolean isGraalNativeRuntimeAgentLoaded = new AtomicBoolean();
	
	public GraalNativeCoreIntrospection() {
	}

	public void Main() {
		// native log output is off by default
		Logger.setLogNative(false);

		// only relevant for GraalVM native images; for normal java execution, immediately exit.
		if (!GraalNativeUtils.isGraalNative()) {
			return;
		}

		// load the runtime agent library only once
		if (isGraalNativeRuntimeAgentLoaded.compareAndSet(false, true)) {
			// load the runtime agent
			String os = System.getProperty("os.name");
			// Any OS name starting with "win" gets the DLL; all others get the shared-object name.
			String runtimeAgentLibName = os.toLowerCase().startsWith("win") ? "oneagentgraalnativeruntime.dll" : "liboneagentgraalnativeruntime.so";
			String cwd = System.getProperty("user.dir");
			// Resolved against the working directory, so the process must start from the directory
			// that holds the agent folder.
			File runtimeAgentLib = new File(cwd, "dynatrace/agent/lib64/"+runtimeAgentLibName);
			Logger.logf(Logger.LogLevel.INFO, "agent     ", "loading runtime agent library '%s'", runtimeAgentLib.getAbsolutePath());
			// If loading throws, the flag is already set, so there is no second attempt and native
			// logging stays off.
			System.load(runtimeAgentLib.getAbsolutePath());

			// enable native log output
			Logger.setLogNative(true);
		}
	}
}
