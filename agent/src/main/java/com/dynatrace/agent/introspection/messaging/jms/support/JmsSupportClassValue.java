/*
 * Picks, for a given class, the shared JmsSupport instance from JmsVendorSupport that can read it,
 * or null. initialize tries one predicate per vendor in a fixed sequence and returns on the first
 * that passes. Each predicate ORs ClassUtils.isSubtypeOf checks against the full names of that
 * vendor's message, producer, consumer and destination types. The names are plain strings, so this
 * code compiles without any vendor library.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.messaging.jms.JmsVendorSupport;
import com.dynatrace.agent.util.ClassUtils;

/**
 * ClassValue supplier for JmsSupport instances.
 * Returned JmsSupport instance corresponds to the given class of JMS type when it contains a supported JMS vendor type or {@code null} in all other
 * cases.
 */
public class JmsSupportClassValue extends com.dynatrace.agent.util.classvalue.ClassValue<JmsSupport> {

	/**
	 * Returns JmsSupport instance corresponding to the given class of JMS type when it contains a supported JMS vendor type.
	 * 
	 * Otherwise {@code null} is returned.
	 * 
	 * @param cls The class which shall be tested if it is a JMS vendor type.
	 * @return Corresponding JmsSupport instance or {@code null}.
	 */
	@Override
	protected JmsSupport initialize(Class<?> cls) {
		// The first matching vendor wins; is{VendorName}Type returns true if at least one type of that vendor matches.
		if (isActiveMqType(cls)) {
			return JmsVendorSupport.activeMqSupport;
		}
		if (isArtemisType(cls)) {
			return JmsVendorSupport.artemisSupport;
		}
		if (isHornetqType(cls)) {
			return JmsVendorSupport.hornetQSupport;
		}
		if (isWebLogicType(cls)) {
			return JmsVendorSupport.webLogicSupport;
		}
		// Checked before isIbmMqType. The com.ibm.ws.sib and com.ibm.websphere.sib names here
		// differ from the com.ibm.jms and com.ibm.msg.client names there, so the order only
		// matters for a class that subtypes both.
		if (isWebSphereType(cls)) {
			return JmsVendorSupport.webSphereSupport;
		}
		if (isIbmMqType(cls)) {
			return JmsVendorSupport.mqJmsSupport;
		}
		if (isTibcoType(cls)) {
			return JmsVendorSupport.tibcoJmsSupport;
		}
		if (isWebMethodsBrokerType(cls)) {
			return JmsVendorSupport.webMethodsBrokerJmsSupport;
		}
		if (isUniversalMessagingType(cls)) {
			return JmsVendorSupport.universalMessagingJmsSupport;
		}
		// Tested last, so a class that subtypes both an io.opentracing wrapper type and a vendor
		// type resolves to that vendor's support.
		if (isOpenTracingType(cls)) {
			return JmsVendorSupport.openTracingJmsSupport;
		}
		// Reached only when no predicate matched. Callers get null for this class, and the logged
		// name identifies it.
		Logger.log(Logger.LogLevel.INFO, "jms       ", "    [unknown jms class] no vendor support for jms class " + cls.getName());
		return null;
	}
	
	/**
	 * Matches any subtype of the four com.tibco.tibjms base types, which cover messages,
	 * producers, consumers and destinations.
	 */
	private boolean isTibcoType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "com.tibco.tibjms.TibjmsMessage")
				|| ClassUtils.isSubtypeOf(cls, "com.tibco.tibjms.TibjmsMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "com.tibco.tibjms.TibjmsMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "com.tibco.tibjms.TibjmsDestination");
	}

	/**
	 * Accepts message types from both com.ibm.jms and com.ibm.msg.client.jms, including the
	 * internal JmsMessageImpl. Producers, consumers and destinations are accepted only from
	 * com.ibm.msg.client.jms.
	 */
	private boolean isIbmMqType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "com.ibm.jms.JMSMessage") 
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.msg.client.jms.JmsMessage")
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.msg.client.jms.internal.JmsMessageImpl") 
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.msg.client.jms.JmsMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.msg.client.jms.JmsMessageConsumer") 
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.msg.client.jms.JmsDestination");
	}

	/**
	 * Matches one message implementation from com.ibm.ws.sib, plus producer, consumer and
	 * destination types from com.ibm.websphere.sib.
	 */
	private boolean isWebSphereType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "com.ibm.ws.sib.api.jms.impl.JmsMessageImpl") 
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.websphere.sib.api.jms.JmsMsgProducer")
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.websphere.sib.api.jms.JmsMsgConsumer") 
				|| ClassUtils.isSubtypeOf(cls, "com.ibm.websphere.sib.api.jms.JmsDestination");
	}
	
	/**
	 * Producers and consumers are recognised through the weblogic.jms.client internal types, and
	 * messages and destinations through weblogic.jms.common.
	 */
	private boolean isWebLogicType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "weblogic.jms.common.MessageImpl") 
				|| ClassUtils.isSubtypeOf(cls, "weblogic.jms.client.ProducerInternal")
				|| ClassUtils.isSubtypeOf(cls, "weblogic.jms.client.ConsumerInternal") 
				|| ClassUtils.isSubtypeOf(cls, "weblogic.jms.common.Destination");
	}
	
	/**
	 * Producers and consumers match either the org.hornetq.jms.client classes or their
	 * org.hornetq.ra counterparts, so both kinds resolve to hornetQSupport.
	 */
	private boolean isHornetqType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "org.hornetq.jms.client.HornetQMessage")
				|| ClassUtils.isSubtypeOf(cls, "org.hornetq.jms.client.HornetQMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "org.hornetq.ra.HornetQRAMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "org.hornetq.jms.client.HornetQMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "org.hornetq.ra.HornetQRAMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "org.hornetq.jms.client.HornetQDestination");
	}

	/**
	 * Mirrors isHornetqType for the org.apache.activemq.artemis packages, so client and ra
	 * producer and consumer classes both count.
	 */
	private boolean isArtemisType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "org.apache.activemq.artemis.jms.client.ActiveMQMessage")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.artemis.jms.client.ActiveMQMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.artemis.ra.ActiveMQRAMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.artemis.jms.client.ActiveMQMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.artemis.ra.ActiveMQRAMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.artemis.jms.client.ActiveMQDestination");
	}

	/**
	 * A producer matches through either ActiveMQMessageProducer or ActiveMQMessageProducerSupport.
	 * Messages and destinations come from org.apache.activemq.command.
	 */
	private boolean isActiveMqType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "org.apache.activemq.command.ActiveMQMessage")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.ActiveMQMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.ActiveMQMessageProducerSupport")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.ActiveMQMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "org.apache.activemq.command.ActiveMQDestination");
	}

	private boolean isWebMethodsBrokerType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "com.webmethods.jms.WmMessage")
				|| ClassUtils.isSubtypeOf(cls, "com.webmethods.jms.WmMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "com.webmethods.jms.WmMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "com.webmethods.jms.WmDestination");
	}
	
	private boolean isUniversalMessagingType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "com.pcbsys.nirvana.nJMS.MessageImpl")
				|| ClassUtils.isSubtypeOf(cls, "com.pcbsys.nirvana.nJMS.MessageProducerImpl")
				|| ClassUtils.isSubtypeOf(cls, "com.pcbsys.nirvana.nJMS.MessageConsumerImpl")
				|| ClassUtils.isSubtypeOf(cls, "com.pcbsys.nirvana.nJMS.DestinationImpl");
	}
	
	/**
	 * Lists only producer, consumer and listener wrappers from the io.opentracing.contrib
	 * packages. No message type is listed, so a message class never matches here.
	 */
	private boolean isOpenTracingType(Class<?> cls) {
		return ClassUtils.isSubtypeOf(cls, "io.opentracing.contrib.jms.TracingMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "io.opentracing.contrib.jms2.TracingJMSConsumer")
				|| ClassUtils.isSubtypeOf(cls, "io.opentracing.contrib.jms2.TracingJMSProducer")
				|| ClassUtils.isSubtypeOf(cls, "io.opentracing.contrib.jms2.TracingMessageProducer")
				|| ClassUtils.isSubtypeOf(cls, "io.opentracing.contrib.jms.common.TracingMessageConsumer")
				|| ClassUtils.isSubtypeOf(cls, "io.opentracing.contrib.jms.common.TracingMessageListener");
	}

}
