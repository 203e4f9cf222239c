package com.dynatrace.agent.sdk;

/**
 * Singleton sensor for incoming web requests.
 */
final class IncomingWebRequestSensor
  extends SdkSensorBase
{
  private static final IncomingWebRequestSensor instance = new IncomingWebRequestSensor();
  
  public IncomingWebRequestSensor()
  {
    super("sdk.incoming.webrequest", 2147483648L, 181, "sdk-inweb ");
  }
  
  public static IncomingWebRequestSensor get()
  {
    return instance;
  }
}
