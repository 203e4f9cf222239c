/*
 * Keeps one incoming messaging sensor, built when the class initializes, and hands it out through
 * get() so that every caller shares the same object.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sensor shared by the incoming messaging tracers.
 */
final class IncomingMessageSensor
  extends SdkSensorBase
{
  private static final IncomingMessageSensor instance = new IncomingMessageSensor();
  
  public IncomingMessageSensor()
  {
    // The label ends in a trailing space, which pads it to ten characters, the same width as the
    // other sensor labels.
    super(SensorConstants.KEY_SDK_INCOMING_MESSAGING, SensorConstants.FLAG_SDK_INCOMING_MESSAGING, SensorConstants.SENSOR_ID_SDK_INCOMING_MESSAGING, "sdk-inmsg ");
  }
  
  public static IncomingMessageSensor get()
  {
    return instance;
  }
}
