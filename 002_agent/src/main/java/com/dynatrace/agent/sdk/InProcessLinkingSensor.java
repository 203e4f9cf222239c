package com.dynatrace.agent.sdk;

/**
 * Singleton sensor that in-process-link tracers report through.
 */
final class InProcessLinkingSensor
  extends SdkSensorBase
{
  private static final InProcessLinkingSensor instance = new InProcessLinkingSensor();
  
  public InProcessLinkingSensor()
  {
    super("sdk.inprocesslinking", 274877906944L, 188, "sdk-inproc");
  }
  
  public static InProcessLinkingSensor get()
  {
    return instance;
  }
}
