/*
 * Reads the IBM MQ version from the static version_notice field of the class it is given and
 * reports it as the IBM_MQ technology. detectIbmMqVersion creates a new detector on every call and
 * hands the class to the base detector. The overridden hooks supply the non-null check, the
 * read-and-report step and the tech type.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;

import java.lang.reflect.Field;

public final class IbmMqVersionDetection extends BaseVersionDetector<Object> {

	public static void detectIbmMqVersion(Class<?> mqEnvironmentClass) {
		new IbmMqVersionDetection().performDetection(mqEnvironmentClass);
	}

	@Override
	boolean matches(Object mqEnvironmentClass) {
		return mqEnvironmentClass != null;
	}

	@Override
	protected void performDetectionInternal(Object mqEnvironmentClass) throws Throwable {
		String versionString = readVersion((Class<?>) mqEnvironmentClass);
		reportVersion(versionString);
	}

	private String readVersion(Class<?> mqEnvironmentClass) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field versionField = ReflectionFacade.getField(mqEnvironmentClass, "version_notice");
		if (versionField != null) {
			Object versionNotice = versionField.get(null);
			// Only a String value is used; a missing field or a value of any other type gives a
			// null version.
			if (versionNotice instanceof String) {
				// Example: a notice ending in "v9.1.0" yields "9.1.0"; with no 'v' at all,
				// lastIndexOf gives -1, so the whole notice is returned.
				String versionString = StringUtils.nullToEmpty((String) versionNotice);
				// the version follows the last 'v' of the notice
				return versionString.substring(versionString.lastIndexOf('v') + 1);
			}
		}
		return null;
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return ProcessGroupTechType.IBM_MQ;
	}

}
