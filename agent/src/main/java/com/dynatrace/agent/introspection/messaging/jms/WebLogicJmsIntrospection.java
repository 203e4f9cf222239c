/*
 * Provides WebLogic-specific hooks on top of the shared consumer state. JmsSessionOnMessage seeds
 * connection info and the vendor name from the session, unless connection info is already there.
 * ReceiveBodyEnter sets isReceiveBody, which lets ReceiveInternalExit store the message passing
 * through the inner receive. ReceiveBodyExit then passes that stored message to commonReceiveExit
 * and clears the flag, so the three calls must occur in that order.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;

public final class WebLogicJmsIntrospection {

	public IntrospectionResult JmsSessionOnMessage(final TraceTag tag, final Object jmsSession) {
		Logger.traceMethodCall(JmsSensor.get(), WebLogicJmsIntrospection.class, "JmsSessionOnMessage");
		final MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);
		// Returns ON either way, so an earlier extraction wins and the session is not queried
		// again.
		if (messagingState.isConnectionInfoSet()) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.ABORT, "connection info already set, leaving");
			return IntrospectionResult.ON;
		}

		// Reset comes first so that only the session's connection info and the vendor name remain
		// set.
		messagingState.resetState();
		messagingState.setConnectionInfo(JmsVendorSupport.webLogicSupport.extractConnectionInfoFromJmsSession(jmsSession));

		if (DebugFlags.debugJMSIntrospectionJava && (messagingState.getConnectionInfo() != null)) {
			final ConnectionInfo connectionInfo = messagingState.getConnectionInfo();
			Logger.logDebugF("jms       ", "    setting connection info to hostname: %s, port: %d",
					connectionInfo.getHostname(), connectionInfo.getPort());
		}

		messagingState.setQueueVendor("WebLogic");
		return IntrospectionResult.ON;
	}

	public IntrospectionResult ReceiveBodyEnter(final TraceTag tag, final int serialNo, final Object argThis) {
		final MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);

		// Set before the inner receive runs, so ReceiveInternalExit knows its message belongs to
		// this receiveBody call.
		messagingState.isReceiveBody = true;

		return JMSIntrospection.createServerAttachment(tag, serialNo, argThis);
	}

	public void ReceiveBodyExit(final TraceTag tag, final int serialNo, final long methodHashId, final Object argThis) {
		final MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);
		// Uses the message captured by ReceiveInternalExit rather than a return value of this
		// method.
		MessagingIntrospection.commonReceiveExit(tag, serialNo, methodHashId, argThis,
				messagingState.getCurrentlyReceivedJmsMessage());
		// Cleared after the exit handling, so later internal receives outside receiveBody do not
		// overwrite the stored message.
		messagingState.isReceiveBody = false;
	}

	public void ReceiveInternalExit(final TraceTag tag, final Object message) {
		final MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);
		// Outside a receiveBody call the message is ignored, leaving the stored one as is.
		if (messagingState.isReceiveBody) {
			messagingState.setCurrentlyReceivedJmsMessage(message);
		}
	}
}
