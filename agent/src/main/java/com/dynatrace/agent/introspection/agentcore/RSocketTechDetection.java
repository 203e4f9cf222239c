/*
 * Reports RSocket use as a client and as a server. Each side is reported once, guarded by its own
 * flag, with an edition but no version.
 */
package com.dynatrace.agent.introspection.agentcore;

import static com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospectionUtils.reportDetectedVersion;

import java.util.concurrent.atomic.AtomicBoolean;

public class RSocketTechDetection {

	private static final AtomicBoolean clientDetected = new AtomicBoolean(false);
	private static final AtomicBoolean serverDetected = new AtomicBoolean(false);

	public static void detectRSocketClient() {
		// The atomic swap lets one caller report the client side; every later call does nothing.
		if (clientDetected.compareAndSet(false, true)) {
			reportDetectedVersion(ProcessGroupTechType.RSOCKET, null, TechTypeEdition.CLIENT);
		}
	}

	public static void detectRSocketServer() {
		if (serverDetected.compareAndSet(false, true)) {
			reportDetectedVersion(ProcessGroupTechType.RSOCKET, null, TechTypeEdition.SERVER);
		}
	}

}
