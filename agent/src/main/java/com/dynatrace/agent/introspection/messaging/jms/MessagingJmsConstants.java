/*
 * Holds the fully qualified names of the JMS queue, topic, temporary queue and temporary topic
 * interfaces in both the javax and jakarta namespaces. Each kind also gets a two-element array, so
 * a class-name check can match either API package.
 */
package com.dynatrace.agent.introspection.messaging.jms;

public final class MessagingJmsConstants {

	public static final String QUEUE_CLASS_NAME_JAVAX = "javax.jms.Queue";
	public static final String QUEUE_CLASS_NAME_JAKARTA = "jakarta.jms.Queue";
	public static final String[] QUEUE_CLASS_NAMES = { QUEUE_CLASS_NAME_JAVAX, QUEUE_CLASS_NAME_JAKARTA };

	public static final String TOPIC_CLASS_NAME_JAVAX = "javax.jms.Topic";
	public static final String TOPIC_CLASS_NAME_JAKARTA = "jakarta.jms.Topic";
	public static final String[] TOPIC_CLASS_NAMES = { TOPIC_CLASS_NAME_JAVAX, TOPIC_CLASS_NAME_JAKARTA };

	public static final String TEMPORARY_QUEUE_CLASS_NAME_JAVAX = "javax.jms.TemporaryQueue";
	public static final String TEMPORARY_QUEUE_CLASS_NAME_JAKARTA = "jakarta.jms.TemporaryQueue";
	public static final String[] TEMPORARY_QUEUE_CLASS_NAMES = { TEMPORARY_QUEUE_CLASS_NAME_JAVAX,
			TEMPORARY_QUEUE_CLASS_NAME_JAKARTA };

	public static final String TEMPORARY_TOPIC_CLASS_NAME_JAVAX = "javax.jms.TemporaryTopic";
	public static final String TEMPORARY_TOPIC_CLASS_NAME_JAKARTA = "jakarta.jms.TemporaryTopic";
	public static final String[] TEMPORARY_TOPIC_CLASS_NAMES = { TEMPORARY_TOPIC_CLASS_NAME_JAVAX,
			TEMPORARY_TOPIC_CLASS_NAME_JAKARTA };

	/**
	 * Private so the class is never instantiated; it holds constants only.
	 */
	private MessagingJmsConstants() {
	}
}
