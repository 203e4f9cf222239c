/*
 * Reads the WebSphere version from the WAS.product file under an install root directory, scanning
 * it line by line for the first line that holds a <version> tag. Each failed step is logged and
 * ends detection without a report: the root is not a directory, the product file is missing or
 * unreadable, the closing tag is on another line, or there is no tag at all.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Detect the Websphere version.
 * <p>
 * The given <code>was.install.root</code> path must contain the file <code>properties/version/WAS.product</code>,
 * which is inspected for the version info.
 * </p>
 */
public class WebsphereVersionDetection extends BaseVersionDetector<String> {

	@Override
	boolean matches(String detectionItem) {
		// Null and empty roots are rejected; any other string passes, and whether it is a real
		// directory is checked later.
		return !StringUtils.isNullOrEmpty(detectionItem);
	}

	@Override
	protected void performDetectionInternal(String wasInstallRoot) throws Throwable {
		File root = new File(wasInstallRoot);
		
		if (!root.isDirectory()) {
			logVersionDetectionFailed(String.format("Failed to detect WebSphere version: was.install.root directory does not exist ('%s'", root));
			return;
		}

		// <WEBSPHERE_INSTALL_ROOT>/properties/version/WAS.product contains version information
		File product = new File(wasInstallRoot + "/properties/version/WAS.product");
		if (!product.isFile() || !product.canRead()) {
			logVersionDetectionFailed("product file does not exist or can't be read ('" + product + "'");
			return;
		}

		// look for the version information between <version> tags on a single line
		final String TAG_LEFT = "<version>";
		final String TAG_RIGHT = "</version>";
		String version = null;

		// The reader uses the platform default charset, and the finally block closes it on every
		// exit, including the early return for a missing closing tag.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(product)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int versionTagStart = line.indexOf(TAG_LEFT);
				if (versionTagStart != -1) {
					versionTagStart += TAG_LEFT.length();

					int versionTagEnd = line.indexOf(TAG_RIGHT, versionTagStart);
					if (versionTagEnd == -1) {
						logVersionDetectionFailed("Expected " + TAG_RIGHT + " tag on the same line");
						return;
					}

					version = line.substring(versionTagStart, versionTagEnd).trim();
					// Only the first line with an opening tag is used; the rest of the file is not
					// read.
					break;
				}
			}
		} finally {
			reader.close();
		}

		if (version != null) {
			reportVersion(version);
		} else {
			logVersionDetectionFailed("Version not found in '" + product + "'");
		}
	}

	@Override
	protected ProcessGroupTechType getProcessGroupTechType() {
		return ProcessGroupTechType.WEBSPHERE;
	}

}
