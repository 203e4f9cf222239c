/*
 * Implements every vendor hook of JmsSupport as a no-op: whatever is passed, the vendor name, the
 * connection infos and the producer destination all come back null, so callers get no broker host,
 * port or destination from it.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;

/**
 * Fallback JMS support that extracts no vendor specific information.
 */
public final class DefaultJmsSupport extends JmsSupport {

    public DefaultJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    @Override
    public String getVendorName() {
        // Null rather than a name, so nothing vendor-specific is reported.
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object producer) {
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object consumer) {
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object consumer, Object message) {
        return null;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object producer) {
        return null;
    }
}
