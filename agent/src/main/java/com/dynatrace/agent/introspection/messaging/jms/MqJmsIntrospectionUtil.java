/*
 * Reads the MQ queue manager name for a producer or a message. Each method looks up vendor support
 * for its argument and asks for the name only when that support is MqJmsSupport. Any other vendor,
 * no support or a failed lookup yields null, which callers store unchanged.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.introspection.messaging.jms.support.JmsSupport;
import com.dynatrace.agent.introspection.messaging.jms.support.MqJmsSupport;

public final class MqJmsIntrospectionUtil {

	/**
	 * Called while filling producer state; the debug log separates a found name from an MQ
	 * producer whose name could not be read.
	 */
	public static String extractMqQueueManagerNameFromProducer(final Object producer) {
		String mqQueueVendorName = null;
		final JmsSupport support = JmsVendorSupport.getVendorSupportByProducer(producer);
		if (support instanceof MqJmsSupport) {
			mqQueueVendorName = ((MqJmsSupport) support).extractQueueManagerNameFromMessageProducer(producer);
			if (DebugFlags.debugJMSIntrospectionJava) {
				if (mqQueueVendorName != null) {
					Logger.logDebugF("jms       ", "    MQ Queue Manager Name: %s", mqQueueVendorName);
				} else {
					Logger.logDebugF("jms       ", Padding.INFO, "Failed to extract MQ Queue Manager Name");
				}
			}
		}
		return mqQueueVendorName;
	}

	/**
	 * Same lookup as the producer variant, but keyed on the message's class, for cases where only
	 * the message is available.
	 */
	public static String extractMqQueueManagerNameFromMessage(final Object message) {
		String mqQueueVendorName = null;
		final JmsSupport support = JmsVendorSupport.getVendorSupportByMessage(message);
		if (support instanceof MqJmsSupport) {
			mqQueueVendorName = ((MqJmsSupport) support).extractQueueManagerNameFromMessage(message);
			if (DebugFlags.debugJMSIntrospectionJava) {
				if (mqQueueVendorName != null) {
					Logger.logDebugF("jms       ", "    MQ Queue Manager Name: %s", mqQueueVendorName);
				} else {
					Logger.logDebugF("jms       ", Padding.INFO, "Failed to extract MQ Queue Manager Name");
				}
			}
		}
		return mqQueueVendorName;
	}
}
