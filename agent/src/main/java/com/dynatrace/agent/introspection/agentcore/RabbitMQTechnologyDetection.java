/*
 * Reports the RabbitMQ version once by passing the given class to a ManifestVersionDetector. The
 * detector accepts manifests whose title contains "RabbitMQ" and reads their version, each value
 * with a fallback attribute.
 */
package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.util.StringUtils.isNullOrEmpty;
import static com.dynatrace.agent.util.StringUtils.nullToEmpty;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;

public class RabbitMQTechnologyDetection {

	private static final AtomicBoolean versionDetected = new AtomicBoolean(false); 

	public static void detectRabbitMQVersion(Class<?> connectionFactoryClazz) {
		// A null class returns before the flag is touched, so a later call with a real class can
		// still run detection.
		if (connectionFactoryClazz == null) {
			return;
		}
		
		if (versionDetected.compareAndSet(false, true)) {
			new ManifestVersionDetector(ProcessGroupTechType.RABBITMQ,
					new ManifestVersionDetectorPredicate() {
						@Override
						public String getVersion(Attributes mainAttributes) {
							// Implementation-Version is preferred. Bundle-Version is used when it
							// is null or empty.
							String value = mainAttributes.getValue("Implementation-Version");
							if (isNullOrEmpty(value)) {
								value = mainAttributes.getValue("Bundle-Version");
							}
							return value;
						}

						@Override
						public boolean checkManifest(Attributes mainAttributes) {
							// The name uses the same fallback: Implementation-Title first, then
							// Bundle-Name made non-null, so contains cannot throw. The match is by
							// substring and case-sensitive.
							String name = mainAttributes.getValue("Implementation-Title");
							if (isNullOrEmpty(name)) {
								name = nullToEmpty(mainAttributes.getValue("Bundle-Name"));
							}
							
							return name.contains("RabbitMQ");
						}
					})
							.performDetection(connectionFactoryClazz);
		}

	}
}
