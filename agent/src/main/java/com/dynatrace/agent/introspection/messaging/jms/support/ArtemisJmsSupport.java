package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.util.InetAddressUtil;

import java.net.InetSocketAddress;

/**
 * Artemis vendor specific JMS accessor methods.
 */
public final class ArtemisJmsSupport extends JmsSupport {

    /**
     * Create a new ArtemisJmsSupport instance.
     *
     * @param messagingSensor messaging sensor
     */
    public ArtemisJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    @Override
    public String getVendorName() {
        return "Artemis";
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object producer) {
        if (producer == null) {
            return null;
        }
        // Classes are matched by name suffix because they are reached only through reflection. The
        // RA wrapper keeps the real producer in its "producer" field, and the recursive call
        // unwraps it.
        if (producer.getClass().getName().endsWith("ActiveMQMessageProducer")) {
            Object clientProducer = getNotNullFieldValueWithLogging(producer, "clientProducer", "extractConnectionInfoFromMessageProducer");
            return clientProducer != null ? extractConnectionInfoFromClientProducer(clientProducer) : null;

        } else if (producer.getClass().getName().endsWith("ActiveMQRAMessageProducer")) {
            Object wrappedProducer = getNotNullFieldValueWithLogging(producer, "producer", "extractConnectionInfoFromMessageProducer");
            return wrappedProducer != null ? extractConnectionInfoFromMessageProducer(wrappedProducer) : null;
        }
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object consumer) {
        if (consumer == null) {
            return null;
        }

        // Both the plain consumer and the RA wrapper keep their delegate in a field named
        // "consumer". In the RA case that delegate is unwrapped by recursion.
        if (consumer.getClass().getName().endsWith("ActiveMQMessageConsumer")) {
            Object clientConsumer = getNotNullFieldValueWithLogging(consumer, "consumer", "extractConnectionInfoFromMessageConsumer");
            return clientConsumer != null ? extractConnectionInfoFromClientConsumer(clientConsumer) : null;
        } else if (consumer.getClass().getName().endsWith("ActiveMQRAMessageConsumer")) {
            Object wrappedConsumer = getNotNullFieldValueWithLogging(consumer, "consumer", "extractConnectionInfoFromMessageConsumer");
            return wrappedConsumer != null ? extractConnectionInfoFromMessageConsumer(wrappedConsumer) : null;
        }
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object consumer, Object message) {
        if (message == null) {
            return null;
        }

        // The connection info is reached from the message's "session" field, so the consumer
        // argument is unused.
        Object clientSession = getNotNullFieldValueWithLogging(message, "session", "extractConnectionInfoFromMessage");
        return clientSession != null ? extractConnectionInfoFromClientSession(clientSession) : null;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object producer) {
        if (producer == null) {
            return null;
        }
        // The default destination may legitimately be null, so the plain getter is used instead of
        // the not-null one.
        return getFieldValueWithLogging(producer, "defaultDestination", "extractDestinationFromMessageProducer");
    }

    /**
     * Extract a connection information object from an Artemis producer.
     *
     * @param clientProducer client producer
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromClientProducer(Object clientProducer) {
        // Producer, consumer and message paths all meet at the session context. The chain
        // continues as sessionChannel, then connection, then transportConnection.
        Object sessionContext = getNotNullFieldValueWithLogging(clientProducer, "sessionContext", "getHostnamePortFromClientProducer");
        return sessionContext != null ? extractConnectionInfoFromSessionContext(sessionContext) : null;
    }

    /**
     * Extract a connection information object from an Artemis consumer.
     *
     * @param clientConsumer client consumer
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromClientConsumer(Object clientConsumer) {
        Object sessionContext = getNotNullFieldValueWithLogging(clientConsumer, "sessionContext", "getHostnamePortFromClientConsumer");
        return sessionContext != null ? extractConnectionInfoFromSessionContext(sessionContext) : null;
    }

    /**
     * Extract the hostname, port from an Artemis client session.
     *
     * @param clientSession client session
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromClientSession(Object clientSession) {
        Object sessionContext = getNotNullFieldValueWithLogging(clientSession, "sessionContext", "getHostnamePortFromClientSession");
        return sessionContext != null ? extractConnectionInfoFromSessionContext(sessionContext) : null;
    }

    /**
     * Extract the hostname, port from an Artemis session context.
     *
     * @param sessionContext session context
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromSessionContext(Object sessionContext) {
        Object sessionChannel = getNotNullFieldValueWithLogging(sessionContext, "sessionChannel", "extractConnectionInfoFromSessionContext");
        return sessionChannel != null ? extractConnectionInfoFromSessionChannel(sessionChannel) : null;
    }

    /**
     * Extract the hostname, port from an Artemis session channel.
     *
     * @param sessionChannel session channel
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromSessionChannel(Object sessionChannel) {
        Object connection = getNotNullFieldValueWithLogging(sessionChannel, "connection", "extractConnectionInfoFromSessionChannel");
        return connection != null ? extractConnectionInfoFromConnection(connection) : null;
    }

    /**
     * Extract a connection information object from the transport connection of an Artemis connection.
     * An InVMConnection yields the embedded connection info.
     *
     * @param connection connection instance
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromConnection(Object connection) {
        Object transportConnection = getNotNullFieldValueWithLogging(connection, "transportConnection", "extractConnectionInfoFromConnection");
        if (transportConnection != null) {
            // Only Netty and in-VM transports are recognised. Any other transport class yields
            // null.
            if (transportConnection.getClass().getName().endsWith("NettyConnection")) {
                return extractConnectionInfoFromNettyConnection(transportConnection);
            } else if (transportConnection.getClass().getName().endsWith("InVMConnection")) {
                return ConnectionInfo.EMBEDDED_CONNECTION;
            }
        }
        return null;
    }

    /**
     * Extract a connection information object from an Artemis supplied Netty connection.
     *
     * @param transportConnection transport connection
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromNettyConnection(Object transportConnection) {
        Object channel = getNotNullFieldValueWithLogging(transportConnection, "channel", "extractConnectionInfoFromNettyConnection");
        if (channel == null) {
            return null;
        }

        Object remoteAddress = null;
        // Only the exact Netty NIO socket channel class is queried. Any other channel leaves
        // remoteAddress null, so the method returns null.
        if (channel.getClass().getName().equals("io.netty.channel.socket.nio.NioSocketChannel")) {
            remoteAddress = getNotNullPropertyValueWithLogging(channel, "remoteAddress", "extractConnectionInfoFromNettyConnection");
        }
        if (remoteAddress instanceof InetSocketAddress) {
            InetSocketAddress socketAddr = (InetSocketAddress) remoteAddress;
            // Reads the hostname without a DNS lookup, so this call does not block on name
            // resolution.
            String hostname = InetAddressUtil.getHostnameNoDNSLookup(socketAddr);
            int port = socketAddr.getPort();
            return new ConnectionInfo(hostname, port, MessagingConstants.TOPOLOGY_EXTERNAL);
        }
        return null;
    }
}
