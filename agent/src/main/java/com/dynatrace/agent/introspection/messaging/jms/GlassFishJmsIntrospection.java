/*
 * Handles GlassFish JMS receive calls in three hooks that share the per-tag consumer state. The
 * enter hook builds a server attachment, one exit hook records the received message, and the body
 * exit hook passes that recorded message to the common receive exit.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;

/**
 * Introspection for GlassFish messaging
 */
public final class GlassFishJmsIntrospection {

    public IntrospectionResult ReceiveBodyEnter(final TraceTag argTag, final int argSerialNo, final Object argThis) {
        return JMSIntrospection.createServerAttachment(argTag, argSerialNo, argThis);
    }

    public void ReceiveBodyExit(final TraceTag argTag, final int argSerialNo, final long argMethodHashCode, final Object argThis) {
        final MessagingConsumerState messagingState = JmsSensor.getConsumerState(argTag);
        // Uses the message last stored by ReceiveBodyCaptureMessageExit in this tag's consumer
        // state, so that hook must run first for this receive's message to be seen here.
        MessagingIntrospection.commonReceiveExit(argTag, argSerialNo, argMethodHashCode, argThis, messagingState.getCurrentlyReceivedJmsMessage());
    }

    public void ReceiveBodyCaptureMessageExit(final TraceTag argTag, final Object argCom_Sun_MessagingMessage) {
        // store the received message instance
        final MessagingConsumerState messagingState = JmsSensor.getConsumerState(argTag);
        messagingState.setCurrentlyReceivedJmsMessage(argCom_Sun_MessagingMessage);
    }

}
