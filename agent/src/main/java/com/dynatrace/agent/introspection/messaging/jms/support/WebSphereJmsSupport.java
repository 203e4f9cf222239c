/*
 * Finds the remote endpoint behind a JMS producer, consumer or received message by reading private
 * fields of the vendor client through reflection. Producers, consumers and messages each reach a
 * core connection proxy, messages by way of their session. The proxy leads via con, connection and
 * connChannel to a connection context. That context yields either a socket, whose peer address and
 * port become an external connection, or a network connection that is embedded or wraps another
 * context. Class names that match no known type end in null, with a debug log or a throttled
 * warning.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;

import java.net.InetAddress;
import java.net.Socket;

public final class WebSphereJmsSupport extends JmsSupport {
    public WebSphereJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    @Override
    public String getVendorName() {
        return "WebSphere";
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
        if (messageProducer == null) {
            return null;
        }

        // Producers keep this link in coreConnection, whereas consumers use coreConn below.
        Object coreConnection = getNotNullFieldValueWithLogging(messageProducer, "coreConnection", "extractHostnamePortFromMessageProducer");
        if (coreConnection != null) {
            String coreConnectionClassname = coreConnection.getClass().getName();
            // The suffix test catches any class name ending in ConnectionImpl and reports it as
            // embedded before the exact proxy-name test runs.
            if (coreConnectionClassname.endsWith("ConnectionImpl")) {
                return ConnectionInfo.EMBEDDED_CONNECTION;
            } else if (coreConnectionClassname.equals("com.ibm.ws.sib.comms.client.MSSIXAResourceProvidingConnectionProxy")) {
                // ConnectionProxy is the same as used for consumers
                return extractConnectionInfoFromConnectionProxy(coreConnection);
            }
            // Reached only for classes matching neither test, since both branches above return.
            messagingSensor.logThrottledWarning("WebSphereJmsIntrospection.extractHostnamePortFromMessageProducer: coreConnection field of producer %s is of unhandled type %s",
                    messageProducer.getClass().getName(), coreConnectionClassname);
        }
        return null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
        if (messageConsumer == null) {
            return null;
        }

        Object coreConnection = getNotNullFieldValueWithLogging(messageConsumer, "coreConn", "extractHostnamePortFromMessageConsumer");
        return coreConnection != null ? extractConnectionInfoFromConnectionProxy(coreConnection) : null;
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumerOrNull, Object message) {
        if (message == null) {
            return null;
        }
        // Uses the plain field read rather than the not-null variant. A message without a session
        // is not treated as a failure: it yields the embedded marker instead of null.
        Object session = getFieldValueWithLogging(message, "theSession", "extractConnectionInfoFromMessage");
        return session != null ? extractConnectionInfoFromSession(session) : ConnectionInfo.EMBEDDED_CONNECTION;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object messageProducer) {
        if (messageProducer == null) {
            return null;
        }

        // Returns the producer's dest field as found; unlike the connection lookup, no class check
        // is made.
        return getNotNullFieldValueWithLogging(messageProducer, "dest", "extractDestination");
    }

    // ////////////////////////////////////////////////////////////////////////
    // private methods
    // ////////////////////////////////////////////////////////////////////////

    private ConnectionInfo extractConnectionInfoFromSession(Object session) {
        Object coreConnection = getNotNullFieldValueWithLogging(session, "coreConnection", "extractConnectionInfoFromSession");
        return coreConnection != null ? extractConnectionInfoFromConnectionProxy(coreConnection) : null;
    }

    private ConnectionInfo extractConnectionInfoFromConnectionProxy(Object connectionProxy) {
        // Consumers and sessions whose core connection is this processor class get null here,
        // logged only under the general JMS debug flag. Producers return the embedded marker for
        // it earlier, through the suffix test.
        if (connectionProxy.getClass().getName().equals("com.ibm.ws.sib.processor.impl.ConnectionImpl")) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.INFO, "extract connectionInfo from com.ibm.ws.sib.processor.impl.ConnectionImpl not supported");
            }
            return null;
        }

        Object con = getNotNullFieldValueWithLogging(connectionProxy, "con", "extractConnectionInfoFromConnectionProxy");
        return con != null ? extractConnectionInfoFromConversation(con) : null;
    }

    private ConnectionInfo extractConnectionInfoFromConversation(Object conversation) {
        Object connection = getNotNullFieldValueWithLogging(conversation, "connection", "extractConnectionInfoFromConversation");
        return connection != null ? extractConnectionInfoFromOutboundConnection(connection) : null;
    }

    private ConnectionInfo extractConnectionInfoFromOutboundConnection(Object outboundConnection) {
        Object connChannel = getNotNullFieldValueWithLogging(outboundConnection, "connChannel", "extractConnectionInfoFromOutboundConnection");
        return connChannel != null ? extractConnectionInfoFromConnectionContext(connChannel) : null;
    }

    private ConnectionInfo extractConnectionInfoFromConnectionContext(Object connectionContext) {
        String contextFqn = connectionContext.getClass().getName();
        // Two context classes are known: the CFW context keeps a network connection in conn, and
        // the socket context keeps the socket directly.
        if (contextFqn.equals("com.ibm.ws.sib.jfapchannel.framework.impl.CFWNetworkConnectionContext")) {
            Object conn = getNotNullFieldValueWithLogging(connectionContext, "conn", "extractConnectionInfoFromConnectionContext");
            return conn != null ? extractConnectionInfoFromNetworkConnection(conn) : null;
        } else if (contextFqn.equals("com.ibm.ws.sib.jfapchannel.framework.impl.SocketNetworkConnectionContext")) {
            Object socket = getNotNullFieldValueWithLogging(connectionContext, "socket", "extractConnectionInfoFromConnectionContext");
            return socket != null ? extractConnectionInfoFromSocket(socket) : null;
        }
        if (messagingSensor.isDebug()) {
            Logger.logDebug(messagingSensor.getLoggingPrefix(), "  - WebSphereJmsSupport.extractConnectionInfoFromConnectionContext : Unsupported connectionContext class "
                    + contextFqn);
        }

        return null;
    }

    private ConnectionInfo extractConnectionInfoFromNetworkConnection(Object networkConnection) {
        String networkConnectionFqn = networkConnection.getClass().getName();
        // A network connection of the socket context class is sent back to the context method
        // through its context field. For example, a CFW context leads via conn and context to a
        // socket context, and from there to its socket.
        if (networkConnectionFqn.equals("com.ibm.ws.sib.jfapchannel.framework.impl.SocketNetworkConnectionContext")) {
            Object context = getNotNullFieldValueWithLogging(networkConnection, "context", "extractConnectionInfoFromNetworkConnection");
            return context != null ? extractConnectionInfoFromConnectionContext(context) : null;
        } else if (networkConnectionFqn.equals("com.ibm.ws.sib.jfapchannel.framework.impl.CFWNetworkConnection")) {
            // This network connection class is reported as embedded, with no address.
            return ConnectionInfo.EMBEDDED_CONNECTION;
        }
        if (messagingSensor.isDebug()) {
            Logger.logDebug(messagingSensor.getLoggingPrefix(), "  - WebSphereJmsSupport.extractConnectionInfoFromNetworkConnection : Unsupported networkConnection class "
                    + networkConnectionFqn);
        }

        return null;
    }

    private ConnectionInfo extractConnectionInfoFromSocket(Object socket) {
        if (socket instanceof Socket) {
            InetAddress inetAddress = ((Socket)socket).getInetAddress();
            String address = inetAddress.getHostAddress();
            int port = ((Socket)socket).getPort();
            return new ConnectionInfo(address, port, MessagingConstants.TOPOLOGY_EXTERNAL);
        }
        // Non-Socket values fall through to a debug log naming the expected and actual types, and
        // the method returns null.
        if (messagingSensor.isDebug()) {
            Logger.logDebugF(messagingSensor.getLoggingPrefix(), "WebSphereJmsIntrospection.extractConnectionInfoFromSocket : Socket of type %s expected but was of type %s",
                    Socket.class.getName(), socket != null ? socket.getClass().getName() : "null");
        }
        return null;
    }
}
