/*
 * Integer codes for the call type stored in external call attachments.
 */
package com.dynatrace.agent.introspection.externalcalls;

public interface ExternalCallConstants {
  public static final int EXTERNAL_CALL_TYPE_UNKNOWN = 0;
  public static final int EXTERNAL_CALL_TYPE_REDIS = 1;
}
