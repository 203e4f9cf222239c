/*
 * Reports the Jedis client version as REDIS with edition "Jedis Client", read from the
 * redis.clients:jedis Maven POM through the given class's loader.
 */
package com.dynatrace.agent.introspection.agentcore;

public final class JedisClientVersionDetection {

	private static final BaseVersionDetector<Class<?>> detector = new MavenPomVersionDetector(
		ProcessGroupTechType.REDIS,
		"Jedis Client",
		"redis.clients",
		"jedis"
	);

	public static void detectJedisClientVersion(Class<?> protocolClass) {
		detector.performDetection(protocolClass);
	}
}
