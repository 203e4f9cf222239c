/*
 * Keeps one incoming web request sensor, built when the class initializes, and hands it out
 * through get() so that every caller shares the same object.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sensor for incoming web requests.
 */
final class IncomingWebRequestSensor
  extends SdkSensorBase
{
  private static final IncomingWebRequestSensor instance = new IncomingWebRequestSensor();
  
  public IncomingWebRequestSensor()
  {
    // The label ends in a trailing space, which pads it to ten characters, the same width as the
    // other sensor labels.
    super(SensorConstants.KEY_SDK_INCOMING_WEBREQUEST, SensorConstants.FLAG_SDK_INCOMING_WEBREQUEST, SensorConstants.SENSOR_ID_SDK_INCOMING_WEBREQUEST, "sdk-inweb ");
  }
  
  public static IncomingWebRequestSensor get()
  {
    return instance;
  }
}
