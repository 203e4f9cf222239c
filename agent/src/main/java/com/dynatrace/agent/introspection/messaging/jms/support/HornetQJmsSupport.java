/*
 * Extracts HornetQ broker host and port, and producer destinations, by reading fields of HornetQ
 * JMS objects through reflection. Producers, consumers and messages are each reduced to a client
 * session. extractConnectionInfoFromClientSession then unwraps resource-adapter and delegating
 * wrappers down to a ClientSessionImpl and follows its channel to a connection.
 * extractIpContainerFromConnection maps a Netty transport to its remote socket address and an
 * in-VM transport to the embedded-connection marker. Any missing field or unknown class ends the
 * chain with null.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.util.InetAddressUtil;
import com.dynatrace.agent.util.Reflection;

import java.net.InetSocketAddress;

/**
 * HornetQ vendor specific JMS accessor methods.
 */
public final class HornetQJmsSupport extends JmsSupport {

    /**
     * Producer classname.
     */
    private static final String HORNET_QRA_MESSAGE_PRODUCER = "HornetQRAMessageProducer";

    /**
     * Consumer classname.
     */
    private static final String HORNET_QRA_MESSAGE_CONSUMER = "HornetQRAMessageConsumer";

    /**
     * Create a new HornetQJmsSupport instance.
     * @param messagingSensor messaging sensor
     */
    public HornetQJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    @Override
    public String getVendorName() {
        return "HornetQ";
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object producer) {
        if (producer == null) {
            return null;
        }
        // Resource-adapter producers wrap the real producer in their "producer" field, so the
        // method recurses on it. The recursion stops once the wrapped object's simple name no
        // longer ends with HornetQRAMessageProducer.
        if (producer.getClass().getSimpleName().endsWith(HORNET_QRA_MESSAGE_PRODUCER)) {
            Object wrappedProducer = getNotNullFieldValueWithLogging(producer, "producer", "extractConnectionInfoFromMessageProducer");
            return wrappedProducer != null ? extractConnectionInfoFromMessageProducer(wrappedProducer) : null;
        } else {
            // Any other producer is expected to hold its client session in "clientSession"; if
            // that field is null, the result is null.
            Object clientSession = getNotNullFieldValueWithLogging(producer, "clientSession", "extractConnectionInfoFromMessageProducer");
            return clientSession != null ? extractConnectionInfoFromClientSession(clientSession) : null;
        }
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object consumer) {
        if (consumer == null) {
            return null;
        }

        // Same unwrapping as for producers, but here the adapter's field is "consumer" and the
        // plain consumer's session field is "session".
        if (consumer.getClass().getSimpleName().endsWith(HORNET_QRA_MESSAGE_CONSUMER)) {
            Object wrappedConsumer = getNotNullFieldValueWithLogging(consumer, "consumer", "extractConnectionInfoFromMessageConsumer");
            return wrappedConsumer != null ? extractConnectionInfoFromMessageConsumer(wrappedConsumer) : null;
        } else {
            Object clientSession = getNotNullFieldValueWithLogging(consumer, "session", "extractConnectionInfoFromMessageConsumer");
            return clientSession != null ? extractConnectionInfoFromClientSession(clientSession) : null;
        }
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object consumer, Object message) {
        if (message == null) {
            return null;
        }

        // The message's own session is preferred. A non-null session decides the result even when
        // that result is null; the consumer is consulted only when the message has no session at
        // all.
        Object clientSession = getFieldValueWithLogging(message, "session", "extractConnectionInfoFromMessage");
        if (clientSession != null) {
            return extractConnectionInfoFromClientSession(clientSession);
        }

        return consumer != null ? extractConnectionInfoFromMessageConsumer(consumer) : null;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object producer) {
        // A null producer gives null without any reflective read.
        return producer != null
                ? getNotNullFieldValueWithLogging(producer, "defaultDestination", "extractDestinationFromMessageProducer") : null;
    }

    @Override
    public DestinationInfo extractDestinationInfo(Object destination) {
        // The generic extraction is tried first; only when its result is not valid is the
        // HornetQ-specific name and type lookup used.
        DestinationInfo info = super.extractDestinationInfo(destination);
        if (info.isValid()) {
            return info;
        } else {
            // The name is read through getName, with the text "unavailable" as the default when
            // the call yields no value.
            String name = reflectiveInvoker.getMethod(String.class, destination, "getName")
                    .invokeOrDefault("unavailable");
            // Get the class for the destination
            String type = "";
            // The type comes from the class name suffix: HornetQTopic gives Topic and HornetQQueue
            // gives Queue. Any other class leaves the type empty but still returns the name.
            String destinationClassName = destination.getClass().getName();
            if (destinationClassName.endsWith("HornetQTopic")) {
                type = "Topic";
            } else if (destinationClassName.endsWith("HornetQQueue")) {
                type = "Queue";
            }

            return new DestinationInfo(name, type);
        }

    }

    /**
     * Extract the hostname, port from an HornetQ client session.
     *
     * @param clientSession client session
     * @return connection info or null
     */
    private ConnectionInfo extractConnectionInfoFromClientSession(Object clientSession) {
        // The original class name is kept for the debug message at the end, because session and
        // sessionClassName are replaced while unwrapping.
        String firstSessionClassName = clientSession.getClass().getName();
        Object session = clientSession;
        String sessionClassName = firstSessionClassName;

        // A resource-adapter session reaches its core session through the managed connection field
        // "mc" and then its "nonXAsession". If either is null, the adapter session itself goes on
        // unchanged; it matches neither the loop nor the ClientSessionImpl check, so the method
        // ends with null.
        if (sessionClassName.equals("org.hornetq.ra.HornetQRASession")) {
            Object managedConnection = Reflection.getFieldValue(clientSession, "mc");
            if (managedConnection != null) {
                Object nonXAsession = Reflection.getFieldValue(managedConnection, "nonXAsession");
                if (nonXAsession != null) {
                    session = nonXAsession;
                    sessionClassName = session.getClass().getName();
                }
            }
        }

        // Delegating and JMS session wrappers are peeled off one "session" field at a time until
        // another class appears. For example, HornetQSession to DelegatingSession to
        // ClientSessionImpl takes two rounds. A null field sets the name to empty, which ends the
        // loop with session null.
        while (sessionClassName.equals("org.hornetq.core.client.impl.DelegatingSession")
                || sessionClassName.equals("org.hornetq.jms.client.HornetQSession")) {
            session = Reflection.getFieldValue(session, "session");
            if (session != null) {
                sessionClassName = session.getClass().getName();
            } else {
                sessionClassName = "";
            }
        }

        if (session != null) {
            Class<?> sessionClass = session.getClass();
            // Only a class ending in ClientSessionImpl is followed through its channel to the
            // connection. Once a channel is found, that connection's result is returned directly,
            // even when it is null, and the debug log below is skipped.
            if (sessionClass.getName().endsWith("ClientSessionImpl")) {
                Object channelObj = Reflection.getFieldValue(session, "channel", null);
                if (channelObj != null) {
                    Object connection = Reflection.getFieldValue(channelObj, "connection", null);
                    return extractIpContainerFromConnection(connection);
                }
            }
        }

        // Reached for any other session class, or when the channel is missing.
        if (messagingSensor.isDebug()) {
            Logger.logDebugF(messagingSensor.getLoggingPrefix(),
                    "HornetQIntrospection.extractIpContainerFromClientSession will return null for class %s",
                    firstSessionClassName);
        }
        return null;
    }

    /**
     * Filter the IP and Port from a HornetQ connection.
     *
     * @param connection connection instance
     * @return connection info or null
     */
    private ConnectionInfo extractIpContainerFromConnection(Object connection) {
        if (connection == null) {
            return null;
        }

        String connClassName = connection.getClass().getName();

        // A core remoting connection holds the transport in "transportConnection". The variable is
        // replaced by that field so the class checks below test the transport itself.
        if (connClassName.equals("org.hornetq.core.protocol.core.impl.RemotingConnectionImpl")) {
            connection = Reflection.getFieldValue(connection, "transportConnection");
            if (connection == null) {
                if (messagingSensor.isDebug()) {
                    Logger.logDebug(messagingSensor.getLoggingPrefix(),
                            "HornetQIntrospection.extractIpContainerFromConnection will return null, as RemotingConnectionImpl.transportConnection is null");
                }
                return null;
            }
            connClassName = connection.getClass().getName();
        }

        // Exact class names decide the kind: Netty gives the remote host and port, and in-VM gives
        // the embedded marker. Anything else is logged and gives null.
        if (connClassName.equals("org.hornetq.core.remoting.impl.netty.NettyConnection")) {
            return extractIpContainerFromNettyConnection(connection);
        } else if (connClassName.equals("org.hornetq.core.remoting.impl.invm.InVMConnection")) {
            return extractIpContainerFromInVMConnection();
        }

        if (messagingSensor.isDebug()) {
            Logger.logDebugF(messagingSensor.getLoggingPrefix(),
                    "HornetQIntrospection.extractIpContainerFromConnection will return null for class %s",
                    connClassName);
        }
        return null;
    }

    /**
     * Extract the IP connection info from a non-JVM connection.
     *
     * @param connection connection instance
     * @return connection info or null
     */
    private static ConnectionInfo extractIpContainerFromNettyConnection(Object connection) {
        if (connection == null) {
            return null;
        }
        Object channelObj = Reflection.getFieldValue(connection, "channel");

        if (channelObj != null) {
            Object remoteAddress = null;
            // An NIO socket channel is read through its remoteAddress() method; any other channel
            // class is read through a getRemoteAddress property.
            if (channelObj.getClass().getName().equals("io.netty.channel.socket.nio.NioSocketChannel")) {
                remoteAddress = Reflection.invokeMethod(channelObj, "remoteAddress");
            } else {
                remoteAddress = Reflection.getPropertyValue(channelObj, "getRemoteAddress");
            }
            // Any result that isn't an InetSocketAddress, including null, gives null. Otherwise,
            // for example, a remote address with port 5445 yields a ConnectionInfo with port 5445
            // and external topology.
            if (remoteAddress instanceof InetSocketAddress) {
                InetSocketAddress socketAddr = (InetSocketAddress) remoteAddress;
                String hostname;
                hostname = InetAddressUtil.getHostnameNoDNSLookup(socketAddr);
                int port = socketAddr.getPort();
                return new ConnectionInfo(hostname, port, MessagingConstants.TOPOLOGY_EXTERNAL);
            }
        }

        return null;
    }

    /**
     * Extract the connection info from an in-JVM connection.
     *
     * @return connection info
     */
    private static ConnectionInfo extractIpContainerFromInVMConnection() {
        // An in-VM connection has no network address, so the embedded-connection constant stands
        // for it.
        return ConnectionInfo.EMBEDDED_CONNECTION;
    }

}
