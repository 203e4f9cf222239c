/*
 * Template for one-shot version detection. performDetection filters the item through matches, runs
 * the subclass's performDetectionInternal and then marks the instance done. After the first
 * matching item, later calls on the same instance do nothing. Subclasses supply the tech type,
 * optionally an edition, and report through reportVersion or reportTechType.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

public abstract class BaseVersionDetector<T> {

	private boolean wasTechnologyDetected = false;

	abstract boolean matches(T detectionItem);

	protected abstract void performDetectionInternal(T detectionItem) throws Throwable;

	protected abstract ProcessGroupTechType getProcessGroupTechType();

	protected String getEdition() {return null;}

	public final void performDetection(T detectionItem) {
		// An item that does not match leaves the flag unset, so a later matching item is still
		// examined.
		if (wasTechnologyDetected || !matches(detectionItem)) {
			return;
		}

		try {
			performDetectionInternal(detectionItem);
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (LinkageError e) {
			// ignored
		} catch (Throwable throwable) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(getProcessGroupTechType(), throwable);
		} finally {
			wasTechnologyDetected = true;
		}
	}

	protected void reportVersion(String version) {
		// An empty version string is turned into null before reporting, together with the edition.
		TechnologyDetectionIntrospectionUtils.reportDetectedVersion(getProcessGroupTechType(), StringUtils.emptyToNull(version), getEdition());
	}

	protected void logVersionDetectionFailed(String description) {
		TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(getProcessGroupTechType(), description);
	}

	/**
	 * Reports the tech type with no version.
	 */
	protected void reportTechType() {
		reportVersion(null);
	}

}
