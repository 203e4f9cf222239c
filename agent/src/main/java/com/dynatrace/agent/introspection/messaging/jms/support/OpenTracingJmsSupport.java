/*
 * Handles JMS objects wrapped by an OpenTracing layer and holds no vendor logic of its own. It
 * reads the wrapped producer or consumer out of a field, asks JmsVendorSupport for the support
 * matching that inner object, and delegates the call to it. When the field is null or no matching
 * support is found, each method returns null.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.jms.JmsSensor;
import com.dynatrace.agent.introspection.messaging.jms.JmsVendorSupport;

import java.lang.reflect.Proxy;

public class OpenTracingJmsSupport extends JmsSupport {

	public OpenTracingJmsSupport(JmsSensor jmsSensor) {
		super(jmsSensor);
	}

	@Override
	public String getVendorName() {
		return "OpenTracing";
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
		Object wrappedMessageProducer = getNotNullFieldValueWithLogging(messageProducer, "messageProducer",
				"OpenTracing#extractConnectionInfoFromMessageProducer");

		if (wrappedMessageProducer != null) {
			JmsSupport nestedVendorSupport = JmsVendorSupport.getVendorSupport(wrappedMessageProducer);
			if (nestedVendorSupport != null) {
				return nestedVendorSupport.extractConnectionInfoFromMessageProducer(wrappedMessageProducer);
			}
		}
		return null;
	}

	/**
	 * Mirrors the producer path, reading the wrapped consumer from the messageConsumer field.
	 */
	@Override
	public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
		Object wrappedMessageConsumer = getNotNullFieldValueWithLogging(messageConsumer, "messageConsumer",
				"OpenTracing#extractConnectionInfoFromMessageConsumer");

		if (wrappedMessageConsumer != null) {
			JmsSupport nestedVendorSupport = JmsVendorSupport.getVendorSupport(wrappedMessageConsumer);
			if (nestedVendorSupport != null) {
				return nestedVendorSupport.extractConnectionInfoFromMessageConsumer(wrappedMessageConsumer);
			}
		}
		return null;
	}

	/**
	 * Unlike producers and consumers, the message is not unwrapped; the vendor support is looked
	 * up for the message object itself.
	 */
	@Override
	public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumer, Object message) {
		if (message == null) {
			return null;
		}

		// Proxied messages are not inspected
		if (!Proxy.isProxyClass(message.getClass())) {
			JmsSupport nestedVendorSupport = JmsVendorSupport.getVendorSupport(message);
			if (nestedVendorSupport != null) {
				return nestedVendorSupport.extractConnectionInfoFromMessage(messageConsumer, message);
			}
		}
		return null;
	}

	/**
	 * Tries two sources in order: the jmsProducer field first, and only when it is null or has no
	 * matching support, the messageProducer field; the first support found decides the result.
	 */
	@Override
	public Object extractDestinationFromMessageProducer(Object messageProducer) {
		Object jmsProducer = getNotNullFieldValueWithLogging(messageProducer, "jmsProducer",
				"OpenTracing#extractDestinationFromMessageProducer");
		if (jmsProducer != null) {
			JmsSupport jmsProducerVendorSupport = JmsVendorSupport.getVendorSupport(jmsProducer);
			if (jmsProducerVendorSupport != null) {
				return jmsProducerVendorSupport.extractDestinationFromMessageProducer(jmsProducer);
			}
		}

		messageProducer = getNotNullFieldValueWithLogging(messageProducer, "messageProducer",
				"OpenTracing#extractDestinationFromMessageProducer");
		if (messageProducer != null) {
			JmsSupport nestedVendorSupport = JmsVendorSupport.getVendorSupport(messageProducer);
			if (nestedVendorSupport != null) {
				return nestedVendorSupport.extractDestinationFromMessageProducer(messageProducer);
			}
		}

		return null;
	}

}
