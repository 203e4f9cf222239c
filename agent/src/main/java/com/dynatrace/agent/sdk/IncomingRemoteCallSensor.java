/*
 * Keeps one incoming remote call sensor, built when the class initializes, and hands it out
 * through get() so that every caller shares the same object.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sensor for incoming remote calls.
 */
final class IncomingRemoteCallSensor
  extends SdkSensorBase
{
  private static final IncomingRemoteCallSensor instance = new IncomingRemoteCallSensor();
  
  public IncomingRemoteCallSensor()
  {
    super(SensorConstants.KEY_SDK_INCOMING_REMOTECALL, SensorConstants.FLAG_SDK_INCOMING_REMOTECALL, SensorConstants.SENSOR_ID_SDK_INCOMING_REMOTECALL, "sdk-inrem ");
  }
  
  /**
   * IncomingRemoteCallTracerImpl calls this for its warnings, its debug checks and getSensor, so
   * all three reach this one instance.
   */
  public static IncomingRemoteCallSensor get()
  {
    return instance;
  }
}
