/*
 * Detects the CICS Transaction Gateway version and reports it as a client or server edition. The
 * client path reads the manifest through the class loader of a request object. The server path
 * reads a packed constant by reflection. A static flag stops client detection after the first
 * non-null request, and both paths log exceptions instead of throwing them.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;

import java.util.jar.Attributes;

public final class CTGVersionDetection {

	/**
	 * Set in the finally block, so a failed client attempt also ends detection.
	 */
	private static boolean clientVersionDetected = false;

	/**
	 * Matches if either title contains the gateway description; the version comes from
	 * Specification-Version.
	 */
	private static final ManifestVersionDetectorPredicate CTG_MANIFEST_VERSION_DETECTOR = new ManifestVersionDetectorPredicate() {
		private static final String DESC = "CICS Transaction Gateway";

		public String getVersion(Attributes mainAttributes) {
			// This returns null when the attribute is absent, and the caller then reports nothing.
			return mainAttributes.getValue("Specification-Version");
		}

		public boolean checkManifest(Attributes mainAttributes) {
			// Wrapping null as empty lets a missing title simply fail to match.
			return StringUtils.nullToEmpty(mainAttributes.getValue("Implementation-Title")).contains(DESC)
					|| StringUtils.nullToEmpty(mainAttributes.getValue("Specification-Title")).contains(DESC);
		}
	};

	public static void detectCTGClientVersion(Object request) {
		if (clientVersionDetected || request == null)
			return;

		try {
			String versionFromManifest = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(request.getClass().getClassLoader(), CTG_MANIFEST_VERSION_DETECTOR);
			// Nothing is reported without a version, yet the flag below still stops any retry.
			if (!StringUtils.isNullOrEmpty(versionFromManifest)) {
				TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.CTG, versionFromManifest, TechTypeEdition.CLIENT);
				if (DebugFlags.debugIntrospectionJava) {
					Logger.logDebugF("agent     ", "Detected CTG client version '%s'", versionFromManifest);
				}
			}
		} catch (Throwable t) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.CTG, t);
		} finally {
			clientVersionDetected = true;
		}
	}

	/**
	 * There is no once-only guard here, so each call loads the class and reports again.
	 */
	public static void detectCTGServerVersion(Class<?> mainClass) {
		try {
			Class<?> c = mainClass.getClassLoader().loadClass("com.ibm.ctg.client.GatewayRequest");
			// The field is static, hence get(null); a non-Integer value throws ClassCastException,
			// which is caught below.
			Integer version = (Integer) ReflectionFacade.getField(c, "GATEWAY_FLOW_VER").get(null);

			// Bits 20-27 give the major and bits 16-19 the minor; e.g. 0x0910000 yields major 9,
			// minor 1, reported as "9.1".
			int majorVersion = (version & 0xFF00000) >> 20;
			int minorVersion = (version & 0xF0000) >> 16;

			// A minor of zero is still printed, so the result reads "9.0".
			TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.CTG, majorVersion + "." + minorVersion, TechTypeEdition.SERVER);
		} catch (Throwable t) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.CTG, t);
		}
	}

}
