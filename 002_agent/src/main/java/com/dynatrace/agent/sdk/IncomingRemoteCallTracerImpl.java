package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceTag;

import java.util.Arrays;

/**
 * Server side of a remote call. An incoming tag becomes the uplink when this tracer starts a path.
 */
public final class IncomingRemoteCallTracerImpl
  extends AbstractRemoteCall
  implements IncomingTaggable
{
  private static final LazyMethodHash incomingRemoteCallMethodHash = new LazyMethodHash("OneAgent SDK", "Incoming remote call");
  private Object link;
  private AttachmentBuilder remoteCallServerAttachment = null;
  
  IncomingRemoteCallTracerImpl(OneAgentSdkImpl adkImpl, String remoteMethod, String remoteService, String clientEndpoint)
  {
    super(adkImpl, remoteMethod, remoteService, clientEndpoint);
  }
  
  public void setDynatraceStringTag(String tag)
  {
    // A null or empty tag is ignored with a warning, and any earlier link is kept.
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
    this.remoteCallServerAttachment = tag.subPath.createNodeAttachment(serial, (byte)93);
    
    this.remoteCallServerAttachment.enableFastAccess();
    try
    {
      this.remoteCallServerAttachment.setCachedString((short)5, this.serviceEndpoint);
      this.remoteCallServerAttachment.setCachedString((short)3, this.serviceMethod);
      this.remoteCallServerAttachment.setCachedString((short)4, this.serviceName);
      this.remoteCallServerAttachment.setShort((short)0, RemoteCallWireProtocol.ADK.getProtobufValue());
      // A protocol name set before entry is written here and then cleared, so the exit step does
      // not write it a second time.
      if (getProtocolName() != null)
      {
        this.remoteCallServerAttachment.setCachedString((short)1, getProtocolName());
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
    // Picks up a protocol name that was set after entry.
    if (getProtocolName() != null)
    {
      this.remoteCallServerAttachment.setCachedString((short)1, getProtocolName());
      clearProtocolName();
    }
  }
  
  protected Object getUplink()
  {
    return this.link;
  }
  
  /**
   * An uplink on an already-running subpath is dropped with a warning, but tracing still goes
   * ahead.
   */
  protected boolean notifySubpathAlreadyStarted()
  {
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
