/*
 * Reports the JBoss LogManager version from the org.jboss.logmanager:jboss-logmanager Maven POM,
 * found through the class loader of the logger class it is given.
 */
package com.dynatrace.agent.introspection.agentcore;

public final class JBossLogManagerVersionDetection {

	private JBossLogManagerVersionDetection() {
	}

	private static final BaseVersionDetector<Class<?>> detector = new MavenPomVersionDetector(
		ProcessGroupTechType.JBOSS_LOGMANAGER,
		"org.jboss.logmanager",
		"jboss-logmanager"
	);

	public static void detectJBossLogManagerVersion(Class<?> loggerClass) {
		detector.performDetection(loggerClass);
	}
}
