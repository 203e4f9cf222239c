package com.dynatrace.agent.introspection.agentcore;

/**
 * Tries to determine the version of a component by reading the manifest in the classpath.
 * <p>
 * Note, that there can be multiple manifests. {@link ManifestVersionDetectorPredicate#checkManifest(Attributes)}
 * is called, which has to decide whether the current manifest is the "right one".
 */
public class ManifestVersionDetector extends BaseVersionDetector<Class<?>> {
	private final ProcessGroupTechType processGroupTechType;
	private final ManifestVersionDetectorPredicate predicate;
	private final TechTypeEdition edition;

	/**
	 * Without an edition, getEdition returns null.
	 */
	public ManifestVersionDetector(ProcessGroupTechType processGroupTechType, ManifestVersionDetectorPredicate predicate) {
		this(processGroupTechType, predicate, null);
	}

	public ManifestVersionDetector(ProcessGroupTechType processGroupTechType, ManifestVersionDetectorPredicate predicate, TechTypeEdition edition) {
		this.processGroupTechType = processGroupTechType;
		this.predicate = predicate;
		this.edition = edition;
	}

	/**
	 * Performs the same manifest lookup as performDetectionInternal but also returns the version.
	 * Returns null for a null class or on any failure; VM errors are rethrown.
	 */
	public String getAndReportVersion(Class<?> clazz) {
		if (!matches(clazz)) {
			return null;
		}
		try {
			String version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(clazz.getClassLoader(), predicate);
			reportVersion(version);
			return version;
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (LinkageError e) {
			// Ignore class not found etc.
		} catch (Throwable t) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(getProcessGroupTechType(), t);
		}

		return null;
	}

	@Override
	protected String getEdition() {
		return edition != null ? edition.getEditionString() : null;
	}


	@Override
	boolean matches(Class<?> clazz) {
		return clazz != null;
	}

	@Override
	protected void performDetectionInternal(Class<?> clazz) throws Throwable {
		String version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(clazz.getClassLoader(), predicate);
		reportVersion(version);
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return processGroupTechType;
	}

}
