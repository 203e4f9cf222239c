package com.dynatrace.agent.sdk;

/**
 * Singleton sensor for incoming remote calls.
 */
final class IncomingRemoteCallSensor
  extends SdkSensorBase
{
  private static final IncomingRemoteCallSensor instance = new IncomingRemoteCallSensor();
  
  public IncomingRemoteCallSensor()
  {
    super("sdk.incoming.remotecall", 8589934592L, 183, "sdk-inrem ");
  }
  
  public static IncomingRemoteCallSensor get()
  {
    return instance;
  }
}
