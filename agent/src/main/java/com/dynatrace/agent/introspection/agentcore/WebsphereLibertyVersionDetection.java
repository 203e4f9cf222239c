/*
 * Reports the WebSphere Liberty version, read from a properties file located relative to the
 * ws-server.jar class path entry.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.PropertyUtil;

import java.io.File;

public class WebsphereLibertyVersionDetection extends BaseVersionDetector<String> {

	@Override
	boolean matches(String classPathEntry) {
		// Matching is by path suffix only, so any entry ending in that jar name is accepted.
		return classPathEntry.endsWith("ws-server.jar");
	}

	@Override
	protected void performDetectionInternal(String classPathEntry) throws Throwable {
		File websphereClasspathEntry = new File(classPathEntry);
		
		// version information is located in
		// <PATH-TO-SERVER>/lib/versions/WebSphereApplicationServer.properties
		// file; ws-server.jar is located two directories below <PATH-TO-SERVER>
		File properties = new File(websphereClasspathEntry.getParent() + "/../../lib/versions/WebSphereApplicationServer.properties").getAbsoluteFile();

		// The path keeps its '..' segments: '/opt/wlp/bin/tools/ws-server.jar' points at
		// /opt/wlp/lib/versions/WebSphereApplicationServer.properties. A missing file ends
		// detection silently, without a failure log.
		if (!properties.exists()) {
			return;
		}

		String versionKey = "com.ibm.websphere.productVersion";
		String version = PropertyUtil.readProperty(properties, "com.ibm.websphere.productVersion");
		// Unlike a missing file, a file without the product version key is logged as a failure.
		if (version == null) {
			logVersionDetectionFailed(
					"Could not find value for key 'com.ibm.websphere.productVersion' in file "
							+ properties);
			return;
		}

		reportVersion(version);
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return ProcessGroupTechType.WEBSPHERE_LIBERTY;
	}

}
