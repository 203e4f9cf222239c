/*
 * Debug-logging helpers for messaging introspection. Both public methods write only when JMS
 * introspection debugging is on: one prints a state's connection topology and address, the other
 * an exception hit while reading a message property.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

public final class MessagingLogUtil {

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private MessagingLogUtil() {throw new UnsupportedOperationException();}

    /**
     * Prints TOPOLOGY_NOT_SET and an empty address when no connection info is set.
     */
    public static void debugPrintIpContainerDetails(MessagingCommonState messagingState) {
        if (DebugFlags.debugJMSIntrospectionJava) {
            // Connection info is null after commonReset and before any setter runs, so both values
            // below need a fallback.
            final ConnectionInfo connectionInfo = messagingState.getConnectionInfo();
            Logger.logDebugF("jms       ", "  + collected IpContainerDetails isEmbedded=%s, remoteAddr=%s",
                    messagingTopologyToName(connectionInfo != null ? connectionInfo.getTopology() : MessagingConstants.TOPOLOGY_NOT_SET),
                    connectionInfo != null ? connectionInfo.toString() : "");
        }
    }

    /**
     * Any value other than 1 or 2 is reported as TOPOLOGY_NOT_SET(0).
     */
    private static Object messagingTopologyToName(int topology) {
        if (topology == MessagingConstants.TOPOLOGY_EXTERNAL) {
            return "TOPOLOGY_EXTERNAL(1)";
        } else if(topology == MessagingConstants.TOPOLOGY_EMBEDDED) {
            return "TOPOLOGY_EMBEDDED(2)";
        } else {
            return "TOPOLOGY_NOT_SET(0)";
        }
    }

    public static void logException(Throwable th, String property) {
        if (DebugFlags.debugJMSIntrospectionJava) {
            // The property text is spliced into the message, so "priority" logs "Unable to get
            // priority of a jms message" along with the stack trace.
            Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "jms       ", "    MessagingIntrospection: Unable to get " + property + " of a jms message", th);
        }
    }
}
