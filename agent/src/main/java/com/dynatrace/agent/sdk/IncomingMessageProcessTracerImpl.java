/*
 * Traces the processing of a received message. A tag given through either setter is kept in link
 * and passed to the base tracer as the uplink. On entry it writes a messaging-server attachment
 * marked as process. If the base tracer has reported the subpath as already started, the tag is
 * also written as an uplink attachment on this node. On exit the vendor message id and correlation
 * id are added when present.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.messaging.UplinkAttachmentHelper;

import java.util.Arrays;

public final class IncomingMessageProcessTracerImpl
  extends AbstractIncomingMessageTracer
  implements IncomingTaggable
{
  private static final LazyMethodHash incomingMessageProcessMethodHash = new LazyMethodHash("OneAgent SDK", "Message processing");
  /**
   * Holds either a String or a byte[] tag and stays null until a valid tag arrives. A later valid
   * call overwrites an earlier one.
   */
  private Object link;
  private AttachmentBuilder messagingAttachment = null;
  /**
   * Only has effect if notifySubpathAlreadyStarted sets it before createEntryAttachments reads it.
   */
  private boolean createUplinkAttachment = false;
  
  IncomingMessageProcessTracerImpl(OneAgentSdkImpl adkImpl, String vendorName, String destinationName, String destinationType, ProtobufEnums.CallChannelType channelType, String channelEndpoint)
  {
    super(adkImpl, vendorName, destinationName, destinationType, channelType, channelEndpoint);
  }
  
  public void setDynatraceStringTag(String tag)
  {
    // A null or empty tag is ignored with a warning, and any previously stored tag is kept.
    if ((tag == null) || ("".equals(tag)))
    {
      if (this.adkImpl.shouldLog()) {
        this.adkImpl.logWarn(getSensor(), "ignore null/NoTag");
      }
      return;
    }
    if (getSensor().isDebug()) {
      debugViaAgentOnly("should use tag " + Links.formatFromString(tag));
    }
    this.link = tag;
  }
  
  public void setDynatraceByteTag(byte[] tag)
  {
    // Arrays.equals compares contents, so a blob whose bytes match NO_TAG_BLOB is rejected just
    // like null.
    if ((tag == null) || (Arrays.equals(SdkConstants.NO_TAG_BLOB, tag)))
    {
      if (this.adkImpl.shouldLog()) {
        this.adkImpl.logWarn(getSensor(), "ignore null/NoTag");
      }
      return;
    }
    if (getSensor().isDebug()) {
      debugViaAgentOnly("should use tag " + Links.formatFromBlob(tag));
    }
    this.link = tag;
  }
  
  protected void createEntryAttachments(TraceTag tag, int serial)
  {
    this.messagingAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID);
    createEntryAttachmentsHelper(this.messagingAttachment, Constants.MESSAGE_TRANSMISSION_PROCESS, "IncomingMessageProcess");
    // The helper overload is chosen by the runtime type of link. Any other type writes no uplink
    // attachment.
    if ((this.createUplinkAttachment) && (this.link != null)) {
      if ((this.link instanceof String))
      {
        UplinkAttachmentHelper.writeAttachment((String)this.link, tag, serial);
      }
      else
      {
        if (!(this.link instanceof byte[])) {
          return;
        }
        UplinkAttachmentHelper.writeAttachment((byte[])this.link, tag, serial);
      }
    }
  }
  
  protected void createExitAttachments(TraceTag tag, int serial)
  {
    // Relies on the attachment created in createEntryAttachments.
    if (getVendorMessageId() != null) {
      this.messagingAttachment.setString(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID, getVendorMessageId());
    }
    if (getCorrelationId() != null) {
      this.messagingAttachment.setString(AttachmentConstants.MESSAGING_NODE_VENDOR_CORRELATION_ID, getCorrelationId());
    }
  }
  
  protected Object getUplink()
  {
    return this.link;
  }
  
  protected boolean notifySubpathAlreadyStarted()
  {
    // Records that the tag cannot start the path, so entry writes it as an uplink attachment
    // instead.
    this.createUplinkAttachment = true;
    return true;
  }
  
  protected long getMethodHash()
  {
    return incomingMessageProcessMethodHash.get();
  }
}
