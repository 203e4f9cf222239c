/*
 * Detects the Spring Boot version once. SpringBootVersion is loaded through the given application
 * class's loader and its static getVersion is read via the agent's reflective invoker. The result
 * is reported as SPRING with edition "Spring Boot". Any throwable goes to rethrowIfNecessary and
 * is otherwise logged as a warning.
 */
package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.introspection.IntrospectionBase.rethrowIfNecessary;
import static com.dynatrace.agent.introspection.agentcore.ProcessGroupTechType.SPRING;
import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.logVersionDetectionException;

public final class SpringBootVersionDetection {

	private static final String CLASSNAME_SPRING_BOOT_VERSION = "org.springframework.boot.SpringBootVersion";

	/**
	 * Set in the finally block, so it turns true after the first call whether detection succeeded,
	 * threw or found nothing.
	 */
	private static boolean wasSpringBootVersionDetected = false;

	/**
	 * Try to detect the version of Spring Boot one time, using the class loader of
	 * the given application class.
	 */
	public static void detectSpringBootVersion(Class<?> springBootApplicationClazz) {
		try {
			if (wasSpringBootVersionDetected) {
				return;
			}

			final SpringBootVersionDetector detector = new SpringBootVersionDetector();
			detector.performDetection(springBootApplicationClazz);
		} catch (Throwable ex) {
			// Whatever rethrowIfNecessary does not rethrow is logged under SPRING rather than
			// propagated to the instrumented caller.
			rethrowIfNecessary(ex);
			logVersionDetectionException(SPRING, ex);
		} finally {
			wasSpringBootVersionDetected = true;
		}
	}

	private static class SpringBootVersionDetector extends BaseVersionDetector<Class<?>> {

		@Override
		boolean matches(Class<?> ignoredClass) {
			/*
			 * Any class is accepted; the version class is looked up through its
			 * class loader
			 */
			return true;
		}

		@Override
		protected void performDetectionInternal(Class<?> clazz) throws Throwable {
			// Using the application class's loader makes the lookup see the same Spring Boot
			// classes as the application. Passing true runs static initialisation. If the class is
			// absent, Class.forName throws ClassNotFoundException.
			Class<?> versionClazz = Class.forName(CLASSNAME_SPRING_BOOT_VERSION, true, clazz.getClassLoader());

			String version = AgentCoreSensor.get().getStaticReflectiveInvoker().invokeGetter(String.class, versionClazz, "getVersion");

			reportVersion(version);
		}

		@Override
		protected String getEdition() {
			// Passed along with the version so the report reads as Spring with the Spring Boot
			// edition.
			return "Spring Boot";
		}

		@Override
		protected ProcessGroupTechType getProcessGroupTechType() {
			return SPRING;
		}
	}
}
