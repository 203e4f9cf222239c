/*
 * Declares a JMS support variant that reports only its vendor name; each extraction method returns
 * null, so callers get no connection or destination data from it.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;

/**
 * Has no fields of its own; the sensor goes to the base class.
 */
public final class WebMethodsBrokerJmsSupport extends JmsSupport {

    public WebMethodsBrokerJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    @Override
    public String getVendorName() {
        return "webMethods Broker";
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
        // not implemented yet
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
        // not implemented yet
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumer, Object message) {
        // not implemented yet
        return null;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object messageProducer) {
        // not implemented yet
        return null;
    }

}
