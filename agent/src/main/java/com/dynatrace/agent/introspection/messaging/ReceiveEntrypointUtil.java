/*
 * Shared logic for messaging receive sensors, which decides whether a call is the outermost
 * receive entry point and starts its sub path. The sub path may be linked to an earlier consumer
 * node through a link kept on ReceiveEntrypointState. The consumer side (JMS, AMQP) calls
 * updateAttachmentOrCreateNodeAndInsertLink, which may run createNodeAndInsertLink to record a
 * node and put a fresh local async link on that state. A later OnReceiveEntrypointEnter reads the
 * link to start its sub path with an uplink. Enter and Exit must be paired per sensor id so the
 * EntryPointTracker stays balanced.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.states.EntryPointTracker;

public final class ReceiveEntrypointUtil {


	// common methods for receive entrypoint sensors

	public interface SubPathStarter {
		/**
		 * Lets the caller choose how a sub path is started. It returns false when none could be
		 * started, and the attachment step is then skipped.
		 */
		boolean startSubPath(TraceTag tag, int sensorId);
	}

	public static IntrospectionResult OnReceiveEntrypointEnter(int sensorId, TraceTag tag, Sensor sensor,
			ReceiveEntrypointState receiveEntrypointState) {
		// Defaults uplinkRequired to true, so without a valid stored link the entry point stays
		// OFF.
		return OnReceiveEntrypointEnter(sensorId, tag, sensor, receiveEntrypointState, true);
	}

	public static IntrospectionResult OnReceiveEntrypointEnter(int sensorId, TraceTag tag, Sensor sensor,
			ReceiveEntrypointState receiveEntrypointState, boolean uplinkRequired) {
		EntryPointTracker entryPointTracker = receiveEntrypointState.getEntryPointTracker();
		// Only the call the tracker accepts as the entry point goes on. Nested or repeated calls
		// return OFF here and do not start a second path.
		boolean tryToEnter = entryPointTracker.tryToEnter(sensorId);
		if (!tryToEnter) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Skip. Not entry point (%d)",
						sensorId);
			}
			return IntrospectionResult.OFF;
		}

		// When an uplink is optional this check is skipped, and startPath still uses a link if
		// getLink returns one.
		if (uplinkRequired && !isValidUplink(sensor, receiveEntrypointState)) {
			return IntrospectionResult.OFF;
		}

		if (!startPath(tag, sensor, sensorId, receiveEntrypointState.getLink(), uplinkRequired)) {
			return IntrospectionResult.OFF;
		}

		// With this option set, the link is consumed by the first receive entry point that uses
		// it, so later entry points on the same state find none.
		if (AgentOptions.optionOnlyOneReceiveEntryPointJava) {
			receiveEntrypointState.clearLink();
		}

		return IntrospectionResult.ON;
	}

	/**
	 * Rejects a missing link, and also one older than the state's age threshold of ten seconds. An
	 * outdated link is also cleared so it is not examined again.
	 */
	private static boolean isValidUplink(Sensor sensor, ReceiveEntrypointState receiveEntrypointState) {
		ReceiveEntryPointTag link = receiveEntrypointState.getLink();
		if (link == null) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Skip. No link found");
			}
			return false;
		}

		if (receiveEntrypointState.isLinkOutdated()) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT,
						"Not using outdated link, age is " + receiveEntrypointState.getLinkAge() + "ms");
			}
			receiveEntrypointState.clearLink();
			return false;
		}

		return true;
	}

	private static boolean startPath(TraceTag tag, Sensor sensor, int sensorId, ReceiveEntryPointTag link,
			boolean uplinkRequired) {
		// A link is used whenever one is present, even if not required. With uplinkRequired true,
		// this point is reached only after isValidUplink accepted a non-null link.
		if (uplinkRequired || link != null) {
			if (sensor.isDebug()) {
				String linkString = link != null ? link.toString() : "<empty>";
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
						"Link found: " + linkString);
			}

			// A local handle starts a sub path with that uplink. Otherwise the blob form is used
			// through the ensure call.
			if (link.local != null) {
				return tag.startSubPathWithUplink(sensor, sensorId, link.local);
			} else {
				return tag.ensureSubPathWithUplinkIsStarted(sensor, sensorId, link.blob);
			}
		} else {
			// Without any link, a sub path is still ensured, just with no uplink.
			return tag.ensureSubPathIsStarted(sensor, sensorId);
		}
	}

	public static void OnReceiveEntrypointExit(int sensorId, Sensor sensor, ReceiveEntrypointState receiveEntrypointState) {
		EntryPointTracker entryPointTracker = receiveEntrypointState.getEntryPointTracker();
		// Mirrors tryToEnter. Only the matching entry-point exit clears the tracker, and other
		// exits just log and return.
		if (!entryPointTracker.tryToLeave(sensorId)) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Skip. Not entry point");
			}
			return;
		}

		if (sensor.isDebug()) {
			Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Cleared entry point tracker");
		}
	}


	// common methods for JMS and AMQP

	public static void updateAttachmentOrCreateNodeAndInsertLink(
			TraceTag tag, int sensorId, long methodHashId, Sensor sensor, boolean isTagging,
			MessagingConsumerState messagingState, ReceiveEntrypointState receiveEntrypointState,
			VendorIds vendorIds, SubPathStarter pathStarter) {
		// Passes a null message, so no received message is recorded in the consumer state.
		updateAttachmentOrCreateNodeAndInsertLink(tag, sensorId, methodHashId, sensor, isTagging,
				messagingState, receiveEntrypointState, vendorIds, null, pathStarter);
	}

	public static void updateAttachmentOrCreateNodeAndInsertLink(
			TraceTag tag, int sensorId, long methodHashId, Sensor sensor, boolean isTagging,
			MessagingConsumerState messagingState, ReceiveEntrypointState receiveEntrypointState,
			VendorIds vendorIds, Object message, SubPathStarter pathStarter) {
		// The first tagging call without a sub path starts one and creates the server entry
		// attachment. Every other case only updates the existing attachment with the vendor ids.
		if (isTagging && !tag.isSubPathStarted()) {
			if (!pathStarter.startSubPath(tag, sensorId)) {
				return;
			}

			// The three booleans state whether connection info, a queue vendor and an MQ queue
			// manager name are present in the consumer state.
			messagingState.createServerEntryAttachment(tag, sensorId,
					vendorIds,
					messagingState.getConnectionInfo() != null,
					messagingState.getQueueVendor() != null,
					messagingState.getMqQueueManagerName() != null);

			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Created consumer attachment");
			}

			// The message is kept as the currently received one. The update branch below resets it
			// to null.
			messagingState.setCurrentlyReceivedJmsMessage(message);
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
						"Set message as already received identityHashCode = %d", System.identityHashCode(message));
			}

			// Records a node and stores a local link that a later receive entry point can use as
			// its uplink.
			createNodeAndInsertLink(tag, sensorId, methodHashId, sensor, receiveEntrypointState);
		} else {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), "    isTagging: %s, isSubPathStarted: %s",
						isTagging, tag.isSubPathStarted());
			}

			messagingState.updateAttachment(vendorIds);
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS, "Updated consumer attachment");
			}

			messagingState.setCurrentlyReceivedJmsMessage(null);
		}
	}

	public static void createNodeAndInsertLink(TraceTag tag, int sensorId, long methodHashId, Sensor sensor,
			ReceiveEntrypointState receiveEntrypointState) {
		// The flag is turned off only for the synthetic enter, and the finally block restores it
		// to true even if MethodEnter throws.
		try {
			tag.setIntrospecting(false);
			DefaultIntrospection.MethodEnter(
					sensor.getSensorFlag(),
					tag,
					sensor.getSensorFlag(),
					sensorId,
					methodHashId,
					0,
					-1);
		} finally {
			tag.setIntrospecting(true);
		}

		// The handle goes into a LocalLink with 0 as its second value. setLink stamps the current
		// time, which starts the ten-second window in which getLink returns it.
		long handle = tag.insertLocalAsyncLink(sensor.getSensorId(), 0);
		ReceiveEntryPointTag entryPointLink = new ReceiveEntryPointTag(new LocalLink(handle, 0));
		if (entryPointLink == null) {
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "Could not insert async link");
			}
		} else {
			receiveEntrypointState.setLink(entryPointLink);
			if (sensor.isDebug()) {
				Logger.logDebugF(sensor.getLoggingPrefix(), Logger.Padding.SUCCESS,
						"Put link on state: " + entryPointLink);
			}
		}
		// Closes the node opened above with a matching MethodExit, again with the flag off only
		// for that call.
		try {
			tag.setIntrospecting(false);
			DefaultIntrospection.MethodExit(
					sensor.getSensorFlag(),
					tag,
					sensor.getSensorFlag(),
					sensorId);

		} finally {
			tag.setIntrospecting(true);
		}
	}

}
