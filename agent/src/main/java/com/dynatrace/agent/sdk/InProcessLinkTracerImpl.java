/*
 * Traces the continuation of an in-process link. It holds the link bytes and hands them to the
 * base tracer as the uplink, and writes no attachments. If the path has already been started, it
 * warns that the tagging from the link is lost and returns false.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceTag;

public final class InProcessLinkTracerImpl
  extends AbstractTaggableTracer
{
  private static final LazyMethodHash inProcessLinkingMethodHash = new LazyMethodHash("OneAgent SDK", "In-process-linking");
  private final byte[] inProcessLink;
  
  InProcessLinkTracerImpl(OneAgentSdkImpl adkImpl, byte[] inProcessLink)
  {
    super(adkImpl);
    this.inProcessLink = inProcessLink;
  }
  
  protected void createEntryAttachments(TraceTag tag, int serial) {}
  
  protected void createExitAttachments(TraceTag tag, int serial) {}
  
  protected Object getUplink()
  {
    return this.inProcessLink;
  }
  
  /**
   * Unlike the other tracers here, which return true, this returns false. The warning is emitted
   * only when the SDK's logging is enabled.
   */
  protected boolean notifySubpathAlreadyStarted()
  {
    if (this.adkImpl.shouldLog()) {
      this.adkImpl.logWarn(InProcessLinkingSensor.get(), "incoming inProcessLink received on already started path. tagging from uplink " + Links.formatFromObject(this.inProcessLink) + " is being lost.");
    }
    return false;
  }
  
  protected long getMethodHash()
  {
    return inProcessLinkingMethodHash.get();
  }
  
  protected SdkSensorBase getSensor()
  {
    return InProcessLinkingSensor.get();
  }
}
