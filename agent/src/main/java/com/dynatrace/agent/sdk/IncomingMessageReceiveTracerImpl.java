/*
 * Traces the reception of a message. Entry writes a messaging-server attachment marked as receive,
 * exit writes nothing, and there is no uplink. Because shouldStartPath returns false, both tag
 * setters only log a warning and discard the tag. The incoming tag belongs on the processing
 * tracer instead.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.ProtobufEnums;

public final class IncomingMessageReceiveTracerImpl
  extends AbstractIncomingMessageTracer
  implements IncomingTaggable
{
  private static final LazyMethodHash incomingMessageReceiveMethodHash = new LazyMethodHash("OneAgent SDK", "Message receive");
  
  IncomingMessageReceiveTracerImpl(OneAgentSdkImpl adkImpl, String vendorName, String destinationName, String destinationType, ProtobufEnums.CallChannelType channelType, String channelEndpoint)
  {
    super(adkImpl, vendorName, destinationName, destinationType, channelType, channelEndpoint);
  }
  
  public void setDynatraceStringTag(String tag)
  {
    // The tag is dropped, so getUplink keeps returning null whatever the caller passes.
    if (this.adkImpl.shouldLog()) {
      this.adkImpl.logWarn(getSensor(), "ignore icoming tag as IncomingMessageReceiveTracer never starts a path");
    }
  }
  
  public void setDynatraceByteTag(byte[] tag)
  {
    if (this.adkImpl.shouldLog()) {
      this.adkImpl.logWarn(getSensor(), "ignore icoming tag as IncomingMessageReceiveTracer never starts a path");
    }
  }
  
  protected void createEntryAttachments(TraceTag tag, int serial)
  {
    // Kept local because exit adds nothing to it.
    AttachmentBuilder messagingAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID);
    
    createEntryAttachmentsHelper(messagingAttachment, Constants.MESSAGE_TRANSMISSION_RECEIVE, "IncomingMessageReceive");
  }
  
  protected void createExitAttachments(TraceTag tag, int serial) {}
  
  protected Object getUplink()
  {
    return null;
  }
  
  protected boolean shouldStartPath()
  {
    // Never opens a path, which is why incoming tags are refused above.
    return false;
  }
  
  protected boolean notifySubpathAlreadyStarted()
  {
    return true;
  }
  
  protected long getMethodHash()
  {
    return incomingMessageReceiveMethodHash.get();
  }
}
