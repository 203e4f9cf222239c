/*
 * Derives the Scala version from a class-path entry by text alone. An entry containing
 * "scala-library-" matches; every ".jar" is removed, and whatever follows the last occurrence of
 * the prefix is reported.
 */
package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;

/**
 * Detect Scala version from the classpath
 */
public class ScalaVersionDetection extends BaseVersionDetector<String> {

	private static final String SCALA_LIB_PREFIX = "scala-library-";

	@Override
	protected boolean matches(String classPathEntry) {
		return !isNullOrEmpty(classPathEntry) && classPathEntry.contains(SCALA_LIB_PREFIX);
	}

	@Override
	protected void performDetectionInternal(String classPathEntry) throws Throwable {
		// scala-library-2.12.9.jar
		String versionString = classPathEntry.replace(".jar", "");
		// Example: "/lib/scala-library-2.12.9.jar" becomes "/lib/scala-library-2.12.9", the prefix
		// is found at index 5, and the substring after it is "2.12.9".
		int lastIdx = versionString.lastIndexOf(SCALA_LIB_PREFIX);
		// Reached only if performDetectionInternal is called on an entry that matches would have
		// rejected; it then reports nothing.
		if (lastIdx == -1) {
			return;
		}
		versionString = versionString.substring(lastIdx + SCALA_LIB_PREFIX.length());
		reportVersion(versionString);
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return ProcessGroupTechType.SCALA;
	}
}
