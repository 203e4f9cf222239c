/*
 * Producer-side hooks for WebSphere JMS sends. JMSProducerSendEnter opens an updateable client
 * entry attachment with empty vendor ids. MessageProducerSendInternalEnter records the send's
 * destination and message in the producer state and updates the attachment.
 * MessageProducerSendInternalInsertLink writes a trace link into the outgoing message.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.VendorIds;

public final class WebSphereJmsIntrospection {

  public IntrospectionResult JMSProducerSendEnter(final TraceTag tag, final int serialNo) {
    final MessagingProducerState messagingState = JmsSensor.getProducerState(tag);
    messagingState.createUpdateableClientEntryAttachment(tag, serialNo, VendorIds.empty(), false, false, false);
    return IntrospectionResult.ON;
  }

  public IntrospectionResult MessageProducerSendInternalEnter(final TraceTag tag, final int serialNo, final Object thisValue,
      final Object paramDestination, final Object paramMessage) {
    final MessagingProducerState messagingState = JmsSensor.getProducerState(tag);

    // If the tracker refuses entry for this serial number, the method returns OFF before the
    // producer state is touched.
    if (!messagingState.sendOrPublishEntryPointTracker.tryToEnter(serialNo)) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebugF("jms       ", Logger.Padding.ABORT, "SendMessage/Destination exiting by sendOrPublishEntryPointTracker %d", serialNo);
      }
      return IntrospectionResult.OFF;
    }

    // The destination flag is true only for a non-null destination, so a send without one still
    // reaches fillProducerState.
    boolean result = MessagingIntrospection.fillProducerState(serialNo,
      messagingState,
      (paramDestination != null),
      thisValue,
      paramMessage,
      paramDestination);

    // OFF drops the JMS flag, so SendCommonExit does not run for this send: the entry point is left here.
    if (!result) {
      messagingState.sendOrPublishEntryPointTracker.tryToLeave(serialNo);
      return IntrospectionResult.OFF;
    }

    // Runs only after a successful fill, so the attachment sees the filled producer state.
    messagingState.updateAttachment();
    return IntrospectionResult.ON;
  }

  public void MessageProducerSendInternalInsertLink(final TraceTag tag, final Object paramMessage) {
    // A message that already carries a link keeps it and gets no second link, and nothing is
    // inserted while tagging is off.
    if (JmsTaggingUtil.isTagging() && !JmsTaggingUtil.hasLink(paramMessage)) {
      JmsTaggingUtil.insertLinkIntoMessage(paramMessage, tag);
    }
  }

}
