/*
 * Finds the Open Liberty version from a class-path entry. matches accepts entries ending in
 * ws-server.jar. For such an entry, performDetectionInternal goes two directories above the
 * entry's parent, reads openliberty.properties from lib/versions there, and reports the product
 * version key through the BaseVersionDetector base class.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.PropertyUtil;

import java.io.File;

/**
 * Detect OpenLiberty version
 */
public class OpenLibertyVersionDetection extends BaseVersionDetector<String> {

	@Override
	boolean matches(String classPathEntry) {
		return classPathEntry.endsWith("ws-server.jar");
	}

	@Override
	protected void performDetectionInternal(String classPathEntry) throws Throwable {
		/*
		 * We need to parse the version from the properties file (openliberty.properties)
		 * which is in a lib/versions directory. e.g.
		 * /opt/ibm/wlp/lib/versions/openliberty.properties
		 */
		File openLibertyClasspathEntry = new File(classPathEntry);
		// The path is built by joining strings and normalised only by getAbsoluteFile, so the ".."
		// segments stay in it. With the parent P, the file read is
		// P/../../lib/versions/openliberty.properties.
		File properties = new File(openLibertyClasspathEntry.getParent() + "/../../lib/versions/openliberty.properties")
				.getAbsoluteFile();
		// A missing properties file ends detection with no log entry. A file that lacks the key,
		// by contrast, logs a failure.
		if (!properties.exists()) {
			return;
		}
		String versionKey = "com.ibm.websphere.productVersion";
		String version = PropertyUtil.readProperty(properties, versionKey);
		if (version == null) {
			logVersionDetectionFailed("Could not find value for key '" + versionKey + "' in file " + properties);
			return;
		}
		reportVersion(version);
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return ProcessGroupTechType.OPEN_LIBERTY;
	}
}
