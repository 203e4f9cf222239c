/*
 * Reports the Vert.x version once, triggered by the first non-null HTTP client seen, by handing
 * the client's class to a manifest-based detector with the HTTP client edition.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;

public class VertxVersionDetector {
	
	private static final AtomicBoolean versionDetected = new AtomicBoolean(false);

	public static void detectVertxVersion(Object httpClient) {

		if (httpClient == null) {
			return;
		}

		if (versionDetected.compareAndSet(false, true)) {
			
			new ManifestVersionDetector(ProcessGroupTechType.VERTX,
				new ManifestVersionDetectorPredicate() {
					@Override
					public String getVersion(Attributes mainAttributes) {
						return mainAttributes.getValue("Implementation-Version");
					}
	
					@Override
					public boolean checkManifest(Attributes mainAttributes) {
						// The title is lower-cased and a missing one is treated as empty, so for
						// example 'Eclipse Vert.x Core' matches while a manifest without a title
						// does not.
						return StringUtils.nullToEmpty(mainAttributes.getValue("Implementation-Title"))
								.toLowerCase().contains("vert.x core");
					}
				}, TechTypeEdition.HTTP_CLIENT)
			.performDetection(httpClient.getClass());
		}
	}

}
