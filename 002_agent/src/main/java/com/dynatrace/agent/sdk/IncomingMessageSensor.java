package com.dynatrace.agent.sdk;

/**
 * Singleton sensor shared by the incoming messaging tracers.
 */
final class IncomingMessageSensor
  extends SdkSensorBase
{
  private static final IncomingMessageSensor instance = new IncomingMessageSensor();
  
  public IncomingMessageSensor()
  {
    super("sdk.incoming.messaging", 137438953472L, 187, "sdk-inmsg ");
  }
  
  public static IncomingMessageSensor get()
  {
    return instance;
  }
}
