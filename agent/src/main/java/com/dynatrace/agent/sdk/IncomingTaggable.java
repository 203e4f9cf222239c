/*
 * Lets callers hand an incoming tag, as a string or as bytes, to a tracer, and reach the sensor
 * that the tracer uses for its warnings.
 */
package com.dynatrace.agent.sdk;

public abstract interface IncomingTaggable
{
  public abstract void setDynatraceStringTag(String tag);
  
  public abstract void setDynatraceByteTag(byte[] tag);
  
  public abstract SdkSensorBase getSensor();
}
