/*
 * Reads a component's version from the Maven POM of a fixed groupId and artifactId, found through
 * the class loader of the class it is handed. It reports that version under a fixed tech type and
 * an optional edition. Per-library classes create one instance holding these values and pass it
 * the classes to check.
 */
package com.dynatrace.agent.introspection.agentcore;

/**
 * Tries to determine the version of a component from the Maven POM information of its artifact.
 */
public class MavenPomVersionDetector extends BaseVersionDetector<Class<?>> {
	private final ProcessGroupTechType processGroupTechType;
	private final String edition;
	private final String groupId;
	private final String artifactId;

	/**
	 * Without an edition, getEdition returns null.
	 */
	protected MavenPomVersionDetector(ProcessGroupTechType processGroupTechType, String groupId, String artifactId) {
		this(processGroupTechType, null, groupId, artifactId);
	}

	protected MavenPomVersionDetector(ProcessGroupTechType processGroupTechType, String edition, String groupId, String artifactId) {
		this.processGroupTechType = processGroupTechType;
		this.edition = edition;
		this.groupId = groupId;
		this.artifactId = artifactId;
	}

	@Override
	boolean matches(Class<?> clazz) {
		return clazz != null;
	}

	@Override
	protected String getEdition() {
		return edition;
	}

	@Override
	protected void performDetectionInternal(Class<?> clazz) throws Throwable {
		String version = TechnologyDetectionIntrospectionUtils.readVersionFromMavenPom(clazz.getClassLoader(), groupId, artifactId);
		reportVersion(version);
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return processGroupTechType;
	}

}
