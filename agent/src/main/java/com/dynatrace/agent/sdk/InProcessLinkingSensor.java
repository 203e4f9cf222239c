/*
 * Keeps one in-process linking sensor, built when the class initializes, and hands it out through
 * get() so that every caller shares the same object.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sensor that in-process-link tracers report through.
 */
final class InProcessLinkingSensor
  extends SdkSensorBase
{
  private static final InProcessLinkingSensor instance = new InProcessLinkingSensor();
  
  public InProcessLinkingSensor()
  {
    // The key, flag and sensor ID are passed to SdkSensorBase, along with a label that is exactly
    // ten characters long.
    super(SensorConstants.KEY_SDK_IN_PROCESS_LINKING, SensorConstants.FLAG_SDK_IN_PROCESS_LINKING, SensorConstants.SENSOR_ID_SDK_IN_PROCESS_LINKING, "sdk-inproc");
  }
  
  public static InProcessLinkingSensor get()
  {
    return instance;
  }
}
