/*
 * Reports the Lettuce client version as REDIS with edition "Lettuce Client", read from the
 * io.lettuce:lettuce-core Maven POM through the given class's loader.
 */
package com.dynatrace.agent.introspection.agentcore;

public final class LettuceClientVersionDetection {

	private static final BaseVersionDetector<Class<?>> detector = new MavenPomVersionDetector(
		ProcessGroupTechType.REDIS,
		"Lettuce Client",
		"io.lettuce",
		"lettuce-core"
	);

	public static void detectLettuceClientVersion(Class<?> clientClass) {
		detector.performDetection(clientClass);
	}

}
