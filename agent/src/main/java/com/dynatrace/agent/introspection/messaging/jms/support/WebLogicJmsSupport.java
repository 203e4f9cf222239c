/*
 * Resolves the remote host and port behind a JMS producer, consumer or session by reading private
 * fields of the vendor's client objects through reflection, and reads destination names and types.
 * Producers and consumers go from parent to session, then parent to the connection wrapper, then
 * physical to the JMS connection. That connection's dispatcher delegate picks the route: an
 * in-process dispatcher yields the embedded marker, and a wrapper state leads either to a CORBA
 * stub and its IOR's primary address or to a proxy whose host ID holds a socket address. Each hop
 * checks the previous one for null and returns null, so one missing field ends the chain with
 * null.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

/**
 * Holds no state of its own apart from the sensor kept by the base class; every lookup below
 * relies on field, method and class names resolved at run time.
 */
public final class WebLogicJmsSupport extends JmsSupport {
    public WebLogicJmsSupport(Sensor messagingSensor) {
        super(messagingSensor);
    }

    /**
     * Starts lower than the producer and consumer paths: the session's connection field is taken
     * to be the JMS connection itself, so it goes straight to the dispatcher lookup and skips the
     * parent and physical wrapper hops.
     */
    public ConnectionInfo extractConnectionInfoFromJmsSession(Object session) {
        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "extractConnectionInfoFromJmsSession form class %s", session.getClass().getName());
        }

        Object connection = getNotNullFieldValueWithLogging(session, "connection", "extractConnectionInfoFromJmsSession");
        return connection != null ? extractConnectionInfoFromJmsConnection(connection) : null;
    }

    @Override
    public String getVendorName() {
        return "WebLogic";
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageProducer(Object messageProducer) {
        if (messageProducer == null) {
            return null;
        }

        return extractConnectionInfoFromWLProducerImpl(messageProducer);
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessageConsumer(Object messageConsumer) {
        if (messageConsumer == null) {
            return null;
        }

        return extractConnectionInfoFromWLConsumerImpl(messageConsumer);
    }

    @Override
    public ConnectionInfo extractConnectionInfoFromMessage(Object messageConsumerOrNull, Object message) {
        // No connection data is derived from a message for this vendor; callers get null whatever
        // they pass.
        return null;
    }

    @Override
    public Object extractDestinationFromMessageProducer(Object messageProducer) {
        if (messageProducer == null) {
            return null;
        }

        String producerClassname = messageProducer.getClass().getName();
        // Only this exact client producer class is matched, because the physical and destination
        // field path below is specific to it; any other class, subclasses included, gets null.
        if (producerClassname.equals("weblogic.jms.client.WLProducerImpl")) {
            return extractDestinationFromWLProducerImpl(messageProducer);
        }

        return null;
    }

    @Override
    public DestinationInfo extractDestinationInfo(Object destination) {
        // These defaults are returned when the destination answers neither isQueue nor isTopic
        // with true, so a destination lacking both methods yields name "unavailable" and an empty
        // type.
        String destinationName = "unavailable";
        String destinationType = "";
        // The destination must be non-null, since getClass is called on it directly.
        Class<?> destinationCls = destination.getClass();
        // isQueue is checked first, so an object that reports both queue and topic is returned as
        // a Queue with its queue name.
        Method isQueueMethod = Reflection.findPublicMethod(destinationCls, "isQueue");
        if (isQueueMethod != null && (Boolean)Reflection.invokeMethod(isQueueMethod, destination)) {
            destinationType = "Queue";
            destinationName = (String)Reflection.invokeMethod(destination, "getQueueName");
        } else {
            Method isTopicMethod = Reflection.findPublicMethod(destinationCls, "isTopic");
            if (isTopicMethod != null && (Boolean)Reflection.invokeMethod(isTopicMethod, destination)) {
                destinationType = "Topic";
                destinationName = (String)Reflection.invokeMethod(destination, "getTopicName");
            }
        }
        return new DestinationInfo(destinationName, destinationType);
    }

    /**
     * Values of getType that mark a temporary queue or topic; any other value falls through to the
     * connection-field check below.
     */
    private static final int PTP_TEMP_QUEUE = 4;
    private static final int PUB_SUB_TEMP_TOPIC = 8;

    @Override
    public boolean isTemporaryDestination(Object destination, @SuppressWarnings("unused") String destinationName) {
        // The getter result is read as a primitive int and compared with the two type codes; the
        // destinationName parameter plays no part in the decision.
        int type = reflectiveInvoker.invokeGetter(Integer.TYPE, destination, "getType");
        if (type == PTP_TEMP_QUEUE || type == PUB_SUB_TEMP_TOPIC) {
            return true;
        }

        // A destination whose connection field is set also counts as temporary. For example, a
        // type code of 1 with a connection returns true, and the same code without one returns
        // false.
        return destination != null && getFieldValueWithLogging(destination, "connection", "isTemporaryDestination") != null;
    }

    // ////////////////////////////////////////////////////////////////////////
    // private methods
    // ////////////////////////////////////////////////////////////////////////

    private ConnectionInfo extractConnectionInfoFromWLProducerImpl(Object producer) {
        // A producer's parent is its session; from here producers and consumers share the same
        // session-to-connection chain.
        Object session = getNotNullFieldValueWithLogging(producer, "parent", "extractConnectionInfoFromWLProducerImpl");
        return session != null ? extractConnectionInfoFromWLSessionImpl(session) : null;
    }

    private ConnectionInfo extractConnectionInfoFromWLConsumerImpl(Object consumer) {
        Object session = getNotNullFieldValueWithLogging(consumer, "parent", "extractConnectionInfoFromWLConsumerImpl");
        return session != null ? extractConnectionInfoFromWLSessionImpl(session) : null;
    }

    private Object extractDestinationFromWLProducerImpl(Object producer) {
        // The wrapper's physical field holds the inner producer, whose destination field is
        // returned; the second logging label names that inner step.
        Object jmsProducer = getNotNullFieldValueWithLogging(producer, "physical", "extractDestinationFromWLProducerImpl");
        return jmsProducer != null ? getNotNullFieldValueWithLogging(jmsProducer, "destination", "extractDestinationFromJmsProducer") : null;
    }

    private ConnectionInfo extractConnectionInfoFromWLSessionImpl(Object session) {
        // The session's parent is the connection wrapper, not the JMS connection, which is why one
        // more physical hop follows.
        Object connection = getNotNullFieldValueWithLogging(session, "parent", "extractConnectionInfoFromWLSessionImpl");
        return connection != null ? extractConnectionInfoFromWLConnectionImpl(connection) : null;
    }

    private ConnectionInfo extractConnectionInfoFromWLConnectionImpl(Object connection) {
        Object jmsConnection = getNotNullFieldValueWithLogging(connection, "physical", "extractConnectionInfoFromWLConnectionImpl");
        return jmsConnection != null ? extractConnectionInfoFromJmsConnection(jmsConnection) : null;
    }

    private ConnectionInfo extractConnectionInfoFromJmsConnection(Object jmsConnection) {
        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "extractConnectionInfoFromJmsConnection form class %s", jmsConnection.getClass().getName());
        }

        // The dispatcher field is required; without it there is no way to reach an address and the
        // result is null.
        Object disp = getNotNullFieldValueWithLogging(jmsConnection, "dispatcher", "extractConnectionInfoFromJmsConnection");
        return disp != null ? extractConnectionInfoFromDispatcherAdapter(disp) : null;
    }

    private ConnectionInfo extractConnectionInfoFromDispatcherAdapter(Object dispacherAdapter) {
        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "extractConnectionInfoFromDispatcherAdapter form class %s", dispacherAdapter.getClass().getName());
        }

        Object delegate = getNotNullFieldValueWithLogging(dispacherAdapter, "delegate", "extractConnectionInfoFromDispatcherAdapter");
        if (delegate == null) {
            return null;
        }
        // The route is chosen by the delegate's simple class name. A wrapper state is resolved
        // further to a remote address, while DispatcherImpl returns the embedded marker with no
        // address.
        String delegateSimpleName = delegate.getClass().getSimpleName();
        if (delegateSimpleName.equals("DispatcherWrapperState")) {
            return extractConnectionInfoFromDispatcherWrapperState(delegate);
        }
        if (delegateSimpleName.equals("DispatcherImpl")) {
            return ConnectionInfo.EMBEDDED_CONNECTION;
        }
        // Any other delegate class ends in null, and its name is logged only when verbose JMS
        // debugging is on.
        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebugF("jms       ", Logger.Padding.ABORT, "extractConnectionInfoFromDispatcherAdapter unknown delegate classs %s", delegate.getClass().getName());
        }
        return null;
    }

    private ConnectionInfo extractConnectionInfoFromDispatcherWrapperState(Object dispatcherWrapperState) {
        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebugF("jms       ", Logger.Padding.INFO, "extractConnectionInfoFromDispatcherWrapperState form class %s", dispatcherWrapperState.getClass().getName());
        }
        // try to extract connection info from dispatcher remote
        Object disp = getNotNullFieldValueWithLogging(dispatcherWrapperState, "dispatcherRemote", "extractConnectionInfoFromDispatcherWrapperState");
        if (disp == null) {
            return null;
        }

        String dispatcherClassnam = disp.getClass().getSimpleName();
        // These two stub names are resolved through the CORBA client delegate and its IOR. Every
        // other remote dispatcher is read as a proxy carrying a hostID field.
        if (dispatcherClassnam.equals("_DispatcherImpl_Stub") || dispatcherClassnam.equals("StubInfoIntf_IIOP_WLStub")) {
            return extractConnectionInfoFromCorbaStub(disp);
        } else {
            return extractConnectionInfoFromDispatcherProxy(disp);
        }
    }

    private ConnectionInfo extractConnectionInfoFromDispatcherProxy(Object dispatcherProxy) {
        Object hostId = getNotNullFieldValueWithLogging(dispatcherProxy, "hostID", "extractConnectionInfoFromDispatcherProxy");
        return hostId != null ? extractConnectionInfoFromJvmId(hostId) : null;
    }

    private ConnectionInfo extractConnectionInfoFromJvmId(Object jvmId) {
        // Only an InetSocketAddress is accepted; getHostName may do a reverse lookup when the
        // address was built from a bare IP.
        Object inSockAddr = getNotNullFieldValueWithLogging(jvmId, "inSockAddr", "extractConnectionInfoFromJvmId");
        if (inSockAddr != null) {
            if (inSockAddr instanceof InetSocketAddress) {
                InetSocketAddress addr = (InetSocketAddress)inSockAddr;

                return new ConnectionInfo(addr.getHostName(), addr.getPort(), MessagingConstants.TOPOLOGY_EXTERNAL);
            } else {
                // A value of another type is logged with its actual class under the sensor's debug
                // switch, and the method falls through to null.
                if (messagingSensor.isDebug()) {
                    Logger.logDebugF(messagingSensor.getLoggingPrefix(),
                            "  - WebLogicJmsIntrospection.%s : Field %s of class %s expected to be %s but is %s", "extractConnectionInfoFromJvmId", "inSockAddr",
                            jvmId.getClass().getName(), InetSocketAddress.class.getName(), inSockAddr.getClass().getName());
                }
            }
        }
        return null;
    }

    private ConnectionInfo extractConnectionInfoFromCorbaStub(Object stub) {
        Object delegate = getNotNullFieldValueWithLogging(stub, "__delegate", "extractConnectionInfoFromCorbaStub");
        return delegate != null ? extractConnectionInfoFromCorbaClientDelegate(delegate) : null;
    }

    private ConnectionInfo extractConnectionInfoFromCorbaClientDelegate(Object delegate) {
        Object contactInfoList = getNotNullFieldValueWithLogging(delegate, "contactInfoList", "extractConnectionInfoFromCorbaClientDelegate");
        return contactInfoList != null ? extractConnectionInfoFromContactInfoList(contactInfoList) : null;
    }

    private ConnectionInfo extractConnectionInfoFromContactInfoList(Object contactInfoList) {
        Object effectiveTargetIOR = getNotNullFieldValueWithLogging(contactInfoList, "effectiveTargetIOR", "extractConnectionInfoFromContactInfoList");
        if (effectiveTargetIOR == null) {
            return null;
        }

        // From here each hop is a getter call rather than a field read: IOR to profile, profile to
        // tagged profile template, template to primary address.
        Object iiopProfile = getNotNullPropertyValueWithLogging(effectiveTargetIOR, "getProfile", "extractConnectionInfoFromContactInfoList");
        if (iiopProfile == null) {
            return null;
        }

        Object taggedProfileTemplate = getNotNullPropertyValueWithLogging(iiopProfile, "getTaggedProfileTemplate", "extractConnectionInfoFromContactInfoList");
        if (taggedProfileTemplate == null) {
            return null;
        }

        Object primaryAddress = getNotNullPropertyValueWithLogging(taggedProfileTemplate, "getPrimaryAddress", "extractConnectionInfoFromContactInfoList");
        if (primaryAddress == null) {
            return null;
        }

        // Both host and port must be present, and port is cast to Integer. For example, host "a"
        // with port 7001 yields an external connection to a:7001, while a missing port returns
        // null.
        Object host = getNotNullPropertyValueWithLogging(primaryAddress, "getHost", "extractConnectionInfoFromContactInfoList");
        Object port = getNotNullPropertyValueWithLogging(primaryAddress, "getPort", "extractConnectionInfoFromContactInfoList");
        if (host != null && port != null) {
            return new ConnectionInfo((String)host, (Integer)port, MessagingConstants.TOPOLOGY_EXTERNAL);
        }
        return null;
    }
}
