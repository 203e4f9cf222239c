/*
 * Registers Universal Messaging under its vendor name only; each connection and
 * producer-destination extraction overridden here returns null, so no broker or destination
 * details are obtained for this vendor.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;

public final class UniversalMessagingJmsSupport extends JmsSupport {

	public UniversalMessagingJmsSupport(Sensor messagingSensor) {
		super(messagingSensor);
	}

	@Override
	public String getVendorName() {
		return "Universal Messaging";
	}

	/**
	 * Returns null for any input, including null.
	 */
	@Override
	public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
		return null;
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
		return null;
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumer, Object message) {
		return null;
	}

	@Override
	public Object extractDestinationFromMessageProducer(Object messageProducer) {
		return null;
	}

}
