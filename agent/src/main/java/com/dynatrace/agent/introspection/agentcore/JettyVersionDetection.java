/*
 * Detects the Jetty version separately for an HTTP server and an HTTP client and reports each with
 * its own edition. Each path has its own static flag, set in a finally block, so once an attempt
 * has run, successful or failed, it is not repeated. A VirtualMachineError is rethrown and any
 * other throwable is only logged.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import java.util.jar.Attributes;

public final class JettyVersionDetection {

	private static boolean wasJettyHttpServerDetected = false;
	private static boolean wasJettyHttpClientDetected = false;

	public static void detectJettyHttpServer(Object serverObject) {
		if (wasJettyHttpServerDetected) {
			return;
		}
		try {
			// The result of the server object's getVersion is cast, so a non-String return throws
			// and is logged as a detection exception.
			String version = (String)Reflection.invokeMethod(serverObject, "getVersion");
			if (version != null) {
				TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.JETTY, version, TechTypeEdition.HTTP_SERVER);
			} else {
				TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.JETTY);
			}
		} catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError)t;
			}
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.JETTY, t);
		} finally {
			wasJettyHttpServerDetected = true;
		}
	}

	public static void detectJettyHttpClient(Class<?> jettyHttpClass, boolean jettyVersionClassAvailable) {
		// A null class returns without setting the flag, so a later call with a real class can
		// still run detection.
		if (wasJettyHttpClientDetected || jettyHttpClass == null) {
			return;
		}
		String jettyHttpClientVersion = null;

		try {
			// The static Jetty.VERSION field is tried first, loaded through the HTTP client
			// class's loader; a non-String value counts as missing.
			if (jettyVersionClassAvailable) {
				Class<?> jettyClass = jettyHttpClass.getClassLoader().loadClass("org.eclipse.jetty.util.Jetty");
				Object versionValue = Reflection.getFieldValue(null, "VERSION", jettyClass, null);
				jettyHttpClientVersion = versionValue instanceof String ? (String)versionValue : null;
			}
			// Fallback: scan the manifests for one whose lowercased Implementation-Vendor is
			// exactly "eclipse.org - jetty" and take its Implementation-Version.
			if (StringUtils.isNullOrEmpty(jettyHttpClientVersion)) {
				jettyHttpClientVersion = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(jettyHttpClass.getClassLoader(), new ManifestVersionDetectorPredicate() {
					@Override
					public String getVersion(Attributes mainAttributes) {
						return mainAttributes.getValue("Implementation-Version");
					}

					@Override
					public boolean checkManifest(Attributes mainAttributes) {
						String implementationVendor = StringUtils.nullToEmpty(mainAttributes.getValue("Implementation-Vendor")).toLowerCase();
						return "eclipse.org - jetty".equals(implementationVendor);
					}
				});
			}
			TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.JETTY, jettyHttpClientVersion, TechTypeEdition.HTTP_CLIENT);
		} catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError)t;
			}
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.JETTY, t);
		} finally {
			wasJettyHttpClientDetected = true;
		}
	}
}
