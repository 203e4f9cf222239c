/*
 * Reads IBM MQ JMS client objects reflectively to find the queue manager name, the broker host and
 * port, and destination names and types for the messaging sensor. Each public entry point checks
 * its argument for null and then follows a fixed chain of private fields, and the first field that
 * reads as null ends the walk with a null result. Producers and consumers reach a session through
 * their common producer or consumer object, and messages through themselves or their delegate
 * message. Each session path then runs through connection, provider connection, connect options
 * and client connection to a "host(port)" string. Destination names and types come through a
 * static per-class lookup shared by all instances.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.jms.JmsIntrospectionUtil;
import com.dynatrace.agent.util.Reflection;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MqJmsSupport extends JmsSupport {

	/**
	 * Captures a host (every character before '(') and a decimal port inside parentheses; find()
	 * takes the first match, so "h1(1414),h2(1415)" yields host "h1" and port 1414.
	 */
	private static final Pattern CONNECTION_NAME_PATTERN = Pattern.compile("([^\\(]+)\\((\\d+)\\)");

	/*
	 * Temporary queue names have the format patterns
	 * 
	 * AMQ.F6E2F4EDBEE6EEE5$ 
	 * AMQ.6332B6FAA7047169/PUT
	 * AMQ.0C6726808D8D984C?async=on&fail...
	 * AMQ.DCF0504E0066F86F
	 * 
	 * The pattern is that AMQ. is followed by a sequence of numbers and uppercase letters and finally one
	 * of the following characters / ? $ or the end of the String.
	 */
	private static final Pattern TEMPORARY_QUEUE_NAME_PATTERN = Pattern.compile("AMQ\\.[0-9A-Z]+([/\\?$]|\\z)");

	private static final String JMS_MESSAGE_IMPL = "JmsMessageImpl";

	private static final String COMMON_PRODUCER = "commonProducer";

	/**
	 * Static, so the per-destination-class name and type data read in extractDestinationInfo is
	 * shared by every instance of this support.
	 */
	private static final JmsDestinationNameClassValue mqJmsDestinationClassValue = new JmsDestinationNameClassValue();

	public MqJmsSupport(Sensor messagingSensor) {
		super(messagingSensor);
	}

	/**
	 * Reads the commonProducer field and asks that object for its resolved queue manager string
	 * property; a null producer or a null field gives null.
	 */
	public String extractQueueManagerNameFromMessageProducer(Object messageProducer) {
		if (messageProducer == null) {
			return null;
		}

		Object commonProducer = getNotNullFieldValueWithLogging(messageProducer, COMMON_PRODUCER,
				"getQueueManagerNameFromMessageProducer");
		if (commonProducer != null) {
			return extractQueueManagerNameFromPropertyContext(commonProducer);
		}

		return null;
	}

	/**
	 * Uses the message itself when its direct superclass has the simple name JmsMessageImpl, and
	 * otherwise the object in its delegateMsg field; the queue manager name is then read from that
	 * object's theSession field in the same way as for producers.
	 */
	public String extractQueueManagerNameFromMessage(Object message) {
		if (message == null) {
			return null;
		}

		Object jmsMessageImpl = message;
		// Only the immediate superclass is compared, so a class two levels below JmsMessageImpl
		// takes the delegateMsg path.
		if (!message.getClass().getSuperclass().getSimpleName().equals(JMS_MESSAGE_IMPL)) {
			jmsMessageImpl = getNotNullFieldValueWithLogging(message, "delegateMsg", "extractQueueManagerNameFromMessage");
		}
		if (jmsMessageImpl == null) {
			return null;
		}

		Object session = getNotNullFieldValueWithLogging(jmsMessageImpl, "theSession", "extractQueueManagerNameFromMessage");
		if (session != null) {
			return extractQueueManagerNameFromPropertyContext(session);
		}

		return null;
	}

	/**
	 * Uses find(), so the pattern may match anywhere in the name: "AMQ.ABC12" matches at end of
	 * input, "AMQ.ABC/PUT" matches at the slash, and "AMQ.abc" fails because lowercase letters are
	 * outside the class; inside the brackets '$' is a literal dollar sign.
	 */
	public static boolean isTemporaryQueueName(String queueName) {
		Matcher matcher = TEMPORARY_QUEUE_NAME_PATTERN.matcher(queueName);
		return matcher.find();
	}

	@Override
	public String getVendorName() {
		return "MQSeries JMS";
	}

	@Override
	public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
		if (messageProducer == null) {
			return null;
		}

		Object commonProducer = getNotNullFieldValueWithLogging(messageProducer, COMMON_PRODUCER, "extractConnectionInfoFromMessageProducer");
		if (commonProducer != null) {
			return extractConnectionInfoFromCommonJmsProducerOrConsumer(commonProducer);
		}

		return null;
	}

	/**
	 * Same session chain as the producer path, entered through the commonConsumer field instead of
	 * commonProducer.
	 */
	@Override
	public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
		if (messageConsumer == null) {
			return null;
		}

		Object commonConsumer = getNotNullFieldValueWithLogging(messageConsumer, "commonConsumer", "extractConnectionInfoFromMessageConsumer");
		if (commonConsumer != null) {
			return extractConnectionInfoFromCommonJmsProducerOrConsumer(commonConsumer);
		}

		return null;
	}

	/**
	 * Resolves the message to its JmsMessageImpl object as extractQueueManagerNameFromMessage
	 * does, then walks that object's session down to the connection name.
	 */
	@Override
	public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumer, Object message) {
		if (message == null) {
			return null;
		}

		Object jmsMessageImpl = message;
		if (!message.getClass().getSuperclass().getSimpleName().equals(JMS_MESSAGE_IMPL)) {
			jmsMessageImpl = getNotNullFieldValueWithLogging(message, "delegateMsg", "extractConnectionInfoFromMessage");
		}
		if (jmsMessageImpl != null) {
			return extractConnectionInfoFromJmsMessageImpl(jmsMessageImpl);
		}

		return null;
	}

	@Override
	public Object extractDestinationFromMessageProducer(Object messageProducer) {
		if (messageProducer == null) {
			return null;
		}

		Object commonProducer;
		commonProducer = getNotNullFieldValueWithLogging(messageProducer, COMMON_PRODUCER, "extractDestinationFromMessageProducer");
		if (commonProducer != null) {
			// The destination object sits directly in the common producer's destination field.
			return getNotNullFieldValueWithLogging(commonProducer, "destination", "extractDestinationFromMessageProducer");
		}

		return null;
	}

	@Override
	public Object extractDestinationFromMessageConsumer(Object messageConsumer) {
		if (messageConsumer == null) {
			return null;
		}

		Object commonConsumer = getNotNullFieldValueWithLogging(messageConsumer, "commonConsumer", "extractDestinationFromMessageConsumer");
		if (commonConsumer == null) {
			return null;
		}

		// The interface names decide which getter is called; TopicSubscriber is tested first, so
		// an object implementing both interfaces yields its topic, and one implementing neither
		// gives null.
		Set<String> interfaces = Reflection.getAllInterfaceNames(commonConsumer.getClass(), true);
		if (interfaces.contains("TopicSubscriber")) {
			return reflectiveInvoker.getMethod(Object.class, commonConsumer, "getTopic").invoke();
		} else if (interfaces.contains("QueueReceiver")) {
			return reflectiveInvoker.getMethod(Object.class, commonConsumer, "getQueue").invoke();
		}

		return null;
	}

	@Override
	public DestinationInfo extractDestinationInfo(Object jmsDestination) {
		if (jmsDestination == null) {
			return null;
		}

		// These defaults remain when the class has no cached data and is neither of the two known
		// MQ destination classes: name "unavailable" and an empty type.
		String destinationName = "unavailable";
		String destinationType = "";

		// Cached per-class data, when present, supplies both the name accessor and the type, and
		// the class-name comparison is skipped.
		JmsDestinationNameTypeData cachedData = mqJmsDestinationClassValue.get(jmsDestination.getClass());
		if (cachedData != null) {
			destinationName = cachedData.callGetDestinationName(jmsDestination);
			destinationType = cachedData.getDestinationType();
		} else {
			String className = jmsDestination.getClass().getName();
			if (className.equals("com.ibm.mq.jms.MQQueue")) {
				destinationType = "Queue";
				destinationName = reflectiveInvoker.getMethod(String.class, jmsDestination, "getQueueName").invokeOrDefault("unavailable");
			} else if (className.equals("com.ibm.mq.jms.MQTopic")) {
				destinationType = "Topic";
				destinationName = reflectiveInvoker.getMethod(String.class, jmsDestination, "getTopicName").invokeOrDefault("unavailable");
			}
		}

		destinationName = cleanGenericJmsDestinationName(destinationName);

		// Drops everything up to and including the first '/', then everything from the first '?':
		// "QM1/ORDERS?x=1" becomes "ORDERS?x=1" and then "ORDERS", while "a/b/c" keeps only "b/c".
		int lastSlashIndex = destinationName.indexOf('/');
		if (lastSlashIndex >= 0 && destinationName.length() >= lastSlashIndex) {
			destinationName = destinationName.substring(lastSlashIndex + 1);
		}
		int questionMarkIndex = destinationName.indexOf('?');
		if (questionMarkIndex >= 0) {
			destinationName = destinationName.substring(0, questionMarkIndex);
		}

		return new DestinationInfo(destinationName, destinationType);
	}

	@Override
	public boolean isTemporaryDestination(Object jmsDestination, String destinationName) {
		if (jmsDestination == null) {
			return false;
		}
		if (JmsIntrospectionUtil.isTemporaryDestination(jmsDestination)) {
			return true;
		}
		return isTemporaryQueueName(destinationName);
	}

	/**
	 * Common producers and consumers both keep their session in a field named session, while
	 * messages use theSession.
	 */
	private ConnectionInfo extractConnectionInfoFromCommonJmsProducerOrConsumer(Object commonProducerOrConsumer) {
		Object session = getNotNullFieldValueWithLogging(commonProducerOrConsumer, "session",
				"extractConnectionInfoFromCommonJmsProducerOrConsumer");
		return session != null ? extractConnectionInfoFromJmsSession(session) : null;
	}

	private ConnectionInfo extractConnectionInfoFromJmsMessageImpl(Object jmsMessageImpl) {
		Object session = getNotNullFieldValueWithLogging(jmsMessageImpl, "theSession", "extractConnectionInfoFromJmsMessageImpl");
		return session != null ? extractConnectionInfoFromJmsSession(session) : null;
	}

	/**
	 * Works on any object that exposes getStringProperty(String); it is used on common producers
	 * and on message sessions to read the XMSC_WMQ_RESOLVED_QUEUE_MANAGER property.
	 */
	private String extractQueueManagerNameFromPropertyContext(Object propertyContext) {
		return reflectiveInvoker.getMethod(String.class, propertyContext, "getStringProperty", String.class).invoke(
				"XMSC_WMQ_RESOLVED_QUEUE_MANAGER");
	}

	/**
	 * This and the following private steps each read one field and pass it on, so the full path is
	 * session.connection.providerConnection.connectOptions.clientConn.connectionName; a null at
	 * any step returns null.
	 */
	private ConnectionInfo extractConnectionInfoFromJmsSession(Object session) {
		Object connection = getNotNullFieldValueWithLogging(session, "connection", "extractConnectionInfoFromJmsSession");
		return connection != null ? extractConnectionInfoFromJmsConnection(connection) : null;
	}

	private ConnectionInfo extractConnectionInfoFromJmsConnection(Object connection) {
		Object wmqConnection = getNotNullFieldValueWithLogging(connection, "providerConnection", "extractConnectionInfoFromJmsConnection");
		return wmqConnection != null ? extractConnectionInfoFromWmqConnection(wmqConnection) : null;
	}

	private ConnectionInfo extractConnectionInfoFromWmqConnection(Object connection) {
		Object connectOptions = getNotNullFieldValueWithLogging(connection, "connectOptions", "extractConnectionInfoFromWmqConnection");
		return connectOptions != null ? extractConnectionInfoFromConnectOptions(connectOptions) : null;
	}

	private ConnectionInfo extractConnectionInfoFromConnectOptions(Object connectOptions) {
		Object clientConnection = getNotNullFieldValueWithLogging(connectOptions, "clientConn", "extractConnectionInfoFromConnectOptions");
		return clientConnection != null ? extractConnectionInfoFromClientConnection(clientConnection) : null;
	}

	private ConnectionInfo extractConnectionInfoFromClientConnection(Object clientConnection) {
		Object connectionName = getNotNullFieldValueWithLogging(clientConnection, "connectionName", "extractConnectionInfoFromClientConnection");
		if (connectionName == null) {
			return null;
		}
		// A connectionName of any other type is logged in debug mode and gives no connection info;
		// it is not converted.
		if (connectionName instanceof String) {
			return parseConnectionInfoFromConnectionName((String) connectionName);
		} else {
			if (messagingSensor.isDebug()) {
				Logger.logDebugF(
						messagingSensor.getLoggingPrefix(),
						"  - %s.%s : Property %s of object is of type %s, expected to be of type %s", getClass().getSimpleName(),
						"extractConnectionInfoFromClientConnection", "connectionName", connectionName.getClass().getName(),
						String.class.getName());
			}
			return null;
		}
	}

	/**
	 * For "mqhost(1414)" this returns host "mqhost", port 1414 and external topology; a string
	 * without a port in parentheses, such as "mqhost", returns null after a debug log.
	 */
	public ConnectionInfo parseConnectionInfoFromConnectionName(String connectionName) {
		Matcher matcher = CONNECTION_NAME_PATTERN.matcher(connectionName);
		if (!matcher.find()) {
			if (messagingSensor.isDebug()) {
				Logger.logDebugF(
						messagingSensor.getLoggingPrefix(),
						"  - %s.%s : Invalid connection name '%s'", getClass().getSimpleName(), "parseConnectionInfoFromConnectionName",
						connectionName);
			}
			return null;
		}
		String host = matcher.group(1);
		Integer port = Integer.valueOf(matcher.group(2));
		return new ConnectionInfo(host, port, MessagingConstants.TOPOLOGY_EXTERNAL);
	}

}
