/*
 * Traces the server side of an incoming remote call. The tag setters validate the tag and store it
 * as the uplink for the base tracer. On entry a remote-call server attachment receives the
 * endpoint, method, service name and protocol type. The protocol name is written by whichever
 * callback, entry or exit, first finds it set, then cleared. If the path was already started, a
 * stored tag is reported as lost.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceTag;

import com.dynatrace.agent.constants.AttachmentConstants;
import java.util.Arrays;

public final class IncomingRemoteCallTracerImpl
  extends AbstractRemoteCall
  implements IncomingTaggable
{
  private static final LazyMethodHash incomingRemoteCallMethodHash = new LazyMethodHash("OneAgent SDK", "Incoming remote call");
  /**
   * Either a String or a byte[] tag, or null when no valid tag was set.
   */
  private Object link;
  /**
   * Created on entry; exit writes a late protocol name into it.
   */
  private AttachmentBuilder remoteCallServerAttachment = null;
  
  IncomingRemoteCallTracerImpl(OneAgentSdkImpl adkImpl, String remoteMethod, String remoteService, String clientEndpoint)
  {
    super(adkImpl, remoteMethod, remoteService, clientEndpoint);
  }
  
  public void setDynatraceStringTag(String tag)
  {
    // A null or empty tag is ignored with a warning and the previous link is kept.
    if ((tag == null) || ("".equals(tag)))
    {
      if (this.adkImpl.shouldLog()) {
        this.adkImpl.logWarn(IncomingRemoteCallSensor.get(), "ignore null/NoTag");
      }
      return;
    }
    if (IncomingRemoteCallSensor.get().isDebug()) {
      debugViaAgentOnly("should use tag " + Links.formatFromString(tag));
    }
    this.link = tag;
  }
  
  public void setDynatraceByteTag(byte[] tag)
  {
    // Rejects null and any blob whose contents equal NO_TAG_BLOB.
    if ((tag == null) || (Arrays.equals(SdkConstants.NO_TAG_BLOB, tag)))
    {
      if (this.adkImpl.shouldLog()) {
        this.adkImpl.logWarn(IncomingRemoteCallSensor.get(), "ignore null/NoTag");
      }
      return;
    }
    if (IncomingRemoteCallSensor.get().isDebug()) {
      debugViaAgentOnly("should use tag " + Links.formatFromBlob(tag));
    }
    this.link = tag;
  }
  
  protected void createEntryAttachments(TraceTag tag, int serial)
  {
    this.remoteCallServerAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_REMOTE_CALL_SERVER_ID);
    
    this.remoteCallServerAttachment.enableFastAccess();
    try
    {
      this.remoteCallServerAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_SERVICE_ENDPOINT_ID, this.serviceEndpoint);
      this.remoteCallServerAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_SERVICE_METHOD_ID, this.serviceMethod);
      this.remoteCallServerAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_SERVICE_NAME_ID, this.serviceName);
      this.remoteCallServerAttachment.setShort(AttachmentConstants.REMOTE_CALL_PROTOCOL_TYPE_ID, RemoteCallWireProtocol.ADK.getProtobufValue());
      // A protocol name set before entry is written here and cleared. Example: a name set before
      // start is written at entry, getProtocolName then returns null, and exit skips it.
      if (getProtocolName() != null)
      {
        this.remoteCallServerAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_PROTOCOL_NAME_ID, getProtocolName());
        clearProtocolName();
      }
    }
    finally
    {
      this.remoteCallServerAttachment.disableFastAccess();
    }
  }
  
  protected void createExitAttachments(TraceTag tag, int serial)
  {
    // Catches a protocol name set while the call was running. Clearing it afterwards means it is
    // written at most once per set.
    if (getProtocolName() != null)
    {
      this.remoteCallServerAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_PROTOCOL_NAME_ID, getProtocolName());
      clearProtocolName();
    }
  }
  
  protected Object getUplink()
  {
    return this.link;
  }
  
  protected boolean notifySubpathAlreadyStarted()
  {
    // Warns only when a tag was actually set; it returns true either way.
    if ((this.link != null) && (this.adkImpl.shouldLog())) {
      this.adkImpl.logWarn(IncomingRemoteCallSensor.get(), "incomingTaggable with uplink received on already started path. tagging from uplink " + Links.formatFromObject(this.link) + " is being lost.");
    }
    return true;
  }
  
  protected long getMethodHash()
  {
    return incomingRemoteCallMethodHash.get();
  }
  
  public SdkSensorBase getSensor()
  {
    return IncomingRemoteCallSensor.get();
  }
}
