/*
 * Records on the per-tag consumer state where an ActiveMQ message came from. It does this once per
 * state: it takes the message out of the dispatch object, resets the state, stores the connection
 * info taken from the message and marks ActiveMQ as the vendor.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;

public final class JMSActiveMQIntrospection {

    public IntrospectionResult DispatchEnter(final TraceTag argTag, final Object messageDispatcher) {
        final MessagingConsumerState messagingState = JmsSensor.getConsumerState(argTag);
        // Once connection info is present, later dispatches return ON without touching the state
        // until something else resets it.
        if (messagingState.isConnectionInfoSet()) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "connection info already set, leaving");
            }
            return IntrospectionResult.ON;
        }

        final Object message = JmsVendorSupport.activeMqSupport.extractMessageFromMessageDispatcher(messageDispatcher);

        if (message == null) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "exit by message == null!");
            }
            return IntrospectionResult.OFF;
        }

        // Cleared before the new connection info and vendor are written, so no fields of an
        // earlier message survive.
        messagingState.resetState();

        // The stored value may be null; it is logged only when non-null.
        final ConnectionInfo connectionInfo = JmsVendorSupport.activeMqSupport.extractConnectionInfoFromMessage(null,message);

        messagingState.setConnectionInfo(connectionInfo);

        if (connectionInfo != null && DebugFlags.debugJMSIntrospectionJava) {
            Logger.logDebugF("jms       ","    setting connection info to hostname: %s, port: %d", connectionInfo.getHostname(),connectionInfo.getPort());
        }

        messagingState.setQueueVendor("ActiveMQ");

        return IntrospectionResult.ON;
    }

}
