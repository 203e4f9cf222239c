package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ActiveMQ vendor specific JMS accessor methods.
 */
public final class ActiveMqJmsSupport extends JmsSupport {

    /**
     * Prefixes for intra Virtual Machine URL.
     */
    private static final String IN_VM_URL_PROTOCOL = "vm://";

    /**
     * Create a new ActiveMQJmsSupport instance.
     *
     * @param messagingSensor messaging sensor
     */
    public ActiveMqJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    /**
     * Extract the Message from the ActiveMQMessageDispatcher.
     *
     * @param dispatcher object to extract the Message
     * @return the Message from the ActiveMQMessageDispatcher or null
     */
    public Object extractMessageFromMessageDispatcher(Object dispatcher) {
        return getPropertyValueWithLogging(dispatcher, "getMessage", "extractMessageFromMessageDispatcher");
    }

    /**
     * Extract a connection information object from a connection URI.
     * <p>
     * Examples for ActiveMQ protocol prefix: "vm://" = in vm, i.e. local connection
     * tcp                                    : "tcp://localhost:61616?jms.useAsyncSend=true"
     * tcp w/ failover                        : "failover:(tcp://localhost:61616?jms.useAsyncSend=true)"
     * tcp w/ failover, server 2 of 2         : "failover:(tcp://otherhost:61616?jms.useAsyncSend=true)"
     * tcp w/ failover, multiple servers      : "failover://localhost:61616,otherhost:61616"
     * http                                   : "http://localhost:8161?jms.useAsyncSend=true"
     * ssl                                    : "ssl://0.0.0.0:61617"
     * nio                                    : "nio://0.0.0.0:61618" (Java Non-blocking IO)
     * nio w/ ssl                             : "nio+ssl://0.0.0.0:61611"
     * The hostname is taken from the first alphanumeric character after "//" up to the next colon,
     * the port from behind that colon up to the next '?' or '/'.
     *
     * @param uri A connection uri pointing to an activeMQ server, maybe null.
     * @return a ConnectionInfo instance or null
     */
    ConnectionInfo extractConnectionInfo(String uri) {
        // Stays null unless one of the branches below recognises the URI, so every unmatched input
        // reaches the debug log and returns null.
        ConnectionInfo connectionInfo = null;

        if (DebugFlags.debugJMSIntrospectionJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "extractConnectionInfo uri: [%s]", uri);
        }

        if (isIntraVMConnection(uri)) {
            connectionInfo = ConnectionInfo.EMBEDDED_CONNECTION;
        } else if (uri != null && uri.length() > 0) {
            connectionInfo = connectionInfoFromUri(uri);
        }

        if (connectionInfo == null) {
            if (messagingSensor.isDebug()) {
                Logger.logDebugF(messagingSensor.getLoggingPrefix(),
                        "JMSActiveMQIntrospection.extractConnectionInfo will return null for uri \"%s\"",
                        StringUtils.nullToEmpty(uri));
            }
        }
        return connectionInfo;
    }

    @Override
    public String getVendorName() {
        return "ActiveMQ";
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object producer) {
        if (producer == null) {
            return null;
        }

        // A null URI returns null without logging. An empty one still goes through
        // extractConnectionInfo and ends as null there.
        String uri = extractConnectionUriFromProducerOrConsumer(producer);
        return uri != null ? extractConnectionInfo(uri) : null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object consumer) {
        if (consumer == null) {
            return null;
        }

        String uri = extractConnectionUriFromProducerOrConsumer(consumer);
        return uri != null ? extractConnectionInfo(uri) : null;

    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object consumer, Object message) {
        if (message == null) {
            return null;
        }

        // The connection comes from the message's own getConnection getter, not from the consumer,
        // so the consumer argument is ignored here.
        Object connection = messagingSensor.getReflectiveInvoker().invokeGetter(Object.class, message,
                "getConnection");
        if (connection == null) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", "  - ActiveMqJmsSupport.extractConnectionInfoFromMessage : Property getConnection of object of type %s is null", message.getClass());
            }
        }

        return connection != null ? extractConnectionInfoFromConnection(connection) : null;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object producer) {
        return extractDestination(producer);
    }

    /**
     * From a producer, get the destination information, if there is one.
     * The destination, if any, is defined in the embedded 'info' field, which has a
     * 'getDestination()' method.
     *
     * @param messageProducer ActiveMQ producer.
     * @return the ActiveMQ destination or null.
     */
    private Object extractDestination(Object messageProducer) {
        if (messageProducer == null) {
            return null;
        }
        // The destination sits two levels down, at producer.info.getDestination(). A null at
        // either level yields null.
        Object info = getNotNullFieldValueWithLogging(messageProducer, "info", "extractDestination");
        return info != null ? getNotNullPropertyValueWithLogging(info, "getDestination", "extractDestination") : null;

    }

    /**
     * Extract a connection information object from an ActiveMQ connection,
     * using the broker URL of its broker info.
     *
     * @param connection The MQ connection.
     * @return A ConnectionInfo instance or null.
     */
    private ConnectionInfo extractConnectionInfoFromConnection(Object connection) {
        String connectionUri = extractConnectionURIFromActiveMQConnection(connection);
        return connectionUri != null ? extractConnectionInfo(connectionUri) : null;
    }

    /**
     * Extracts the connection URI, if any, from a consumer or producer via 'session' field, 'connection' field,
     * 'brokerInfo' field and 'getBrokerURL' method.
     *
     * @param messageProducerOrConsumer ActiveMQMessageProducer or ActiveMQMessageConsumer
     * @return possibly empty uri or null
     */
    private String extractConnectionUriFromProducerOrConsumer(Object messageProducerOrConsumer) {
        // Path to the URI: producer or consumer, then session, then connection, then brokerInfo,
        // then getBrokerURL. A null at any step ends the chain with null.
        Object session = getNotNullFieldValueWithLogging(messageProducerOrConsumer, "session", "extractConnectionURI");
        return session != null ? extractConnectionURIFromSession(session) : null;
    }

    /**
     * Extract the connection URI from the given ActiveMQ session.
     *
     * @param session the ActiveMQ session or ActiveMQXASession
     * @return The connection URI or null.
     */
    private String extractConnectionURIFromSession(Object session) {
        Object connection = getNotNullFieldValueWithLogging(session, "connection", "extractConnectionURIFromSession");
        return connection != null ? extractConnectionURIFromActiveMQConnection(connection) : null;
    }

    /**
     * Extract the connection URI from the given ActiveMQConnection.
     *
     * @param activeMQConnection The ActiveMQConnection instance
     * @return The connection URI or null.
     */
    private String extractConnectionURIFromActiveMQConnection(Object activeMQConnection) {
        // May block the calling thread while waiting for broker info. See
        // awaitBrokerInfoWithCountDownLatch.
        Object brokerInfo = awaitBrokerInfoWithCountDownLatch(activeMQConnection);
        if (brokerInfo == null) {
            return null;
        }
        return (String) getNotNullPropertyValueWithLogging(brokerInfo, "getBrokerURL", "extractConnectionURIFromActiveMQConnection");
    }

    /**
     * Read the {@code brokerInfo} field from the {@code activeMQConnection} parameter.<br>
     * If enabled and the {@code brokerInfoReceived} latch is still open, this first waits
     * on the latch for a limited time.
     *
     * @param activeMQConnection ActiveMQConnection instance
     * @return an instance of the brokerInfo field, or null
     */
    private Object awaitBrokerInfoWithCountDownLatch(Object activeMQConnection) {
        // Waiting happens only when this debug flag is set. Otherwise brokerInfo is read at once
        // and may still be null if the broker has not yet sent it.
        if (DebugFlags.debugEnableActiveMqWait4BrokerInfoJava) {
            CountDownLatch brokerInfoReceivedLatch = messagingSensor.getReflectiveInvoker().getField(CountDownLatch.class,
                    activeMQConnection, "brokerInfoReceived").get();
            if (brokerInfoReceivedLatch != null) {
                long count = brokerInfoReceivedLatch.getCount();
                // A count of zero means the latch is already open, so there is no reason to wait.
                if (count > 0) {
                    if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                        Logger.logDebugF("jms       ", Logger.Padding.INFO,
                                "will now wait for brokerInfo on object %s for 5 seconds",
                                Reflection.getObjectId(activeMQConnection));
                    }
                    boolean success;
                    try {
                        // Blocks for at most 7 seconds. After a timeout the brokerInfo field is
                        // still read below, and it may be null.
                        success = brokerInfoReceivedLatch.await(7, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        messagingSensor.logException(Logger.LogLevel.WARNING,
                                "InterruptedException while waiting for brokerInfo", e);
                        success = false;
                        // Restores the interrupt status that catching InterruptedException
                        // cleared, so callers up the stack can still see the interrupt.
                        Thread.currentThread().interrupt();
                    }

                    if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                        Logger.logDebugF("jms       ", Logger.Padding.INFO, "latch#await returned = %b", success);
                    }
                }
            }
        }

        Object brokerInfo = getNotNullFieldValueWithLogging(activeMQConnection, "brokerInfo", "awaitBrokerInfoWithCountDownLatch");
        if (brokerInfo == null) {
            return null;
        }

        return brokerInfo;
    }

    /**
     * Check if the given URI indicates an intra JVM connection.
     *
     * @param uri connection URI, can be null.
     * @return true if the connection is intra JVM.
     */
    private static boolean isIntraVMConnection(String uri) {
        if (uri != null) {
            return uri.startsWith(IN_VM_URL_PROTOCOL);
        }
        return false;
    }

    /**
     * Create a connection info from a URI.
     *
     * @param uri connection URI
     * @return connection info or null
     */
    private ConnectionInfo connectionInfoFromUri(String uri) {
        int hostnameStartIndex = hostNameIndex(uri);
        if (hostnameStartIndex >= 0) {
            // A host without a colon has no port, so the URI yields null.
            int colonIndex = uri.indexOf(':', hostnameStartIndex);
            if (colonIndex != -1) {
                int questionMarkIndex = StringUtils.indexOfAny(uri, hostnameStartIndex, "?/");
                if (questionMarkIndex == -1) {
                    questionMarkIndex = uri.length();
                }
                return new ConnectionInfo(uri.substring(hostnameStartIndex, colonIndex),
                        PrimitiveUtils.parseUnsignedInt(uri.substring(colonIndex + 1, questionMarkIndex)),
                        MessagingConstants.TOPOLOGY_EXTERNAL);
            }
        }
        return null;
    }

    /**
     * Get the start index of hostname in the uri.
     *
     * @param uri connection URI
     * @return hostname start index, or a negative value if none is found
     */
    private static int hostNameIndex(String uri) {
        int idx = uri.indexOf("//");
        if (idx < 0) {
            return idx;
        }
        idx += 2;

        for (; idx < uri.length() && !Character.isLetterOrDigit(uri.charAt(idx)); idx++) {
            // skip characters such as '(' in front of the hostname
        }

        // If nothing alphanumeric follows "//", there is no hostname and the result is -1.
        if (idx >= uri.length()) {
            return -1;
        }
        return idx;
    }
}
