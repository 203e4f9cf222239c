package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.throttling.MultiThrottle;
import com.dynatrace.agent.util.json.JSONObject;

/**
 * Container for settings of mobile applications that can change more often (e.g. overload prevention).
 *
 */
public class MobileAppVolatileSettings {

  /**
   * 100000 milliperc is 100 percent, also used when the JSON lacks the field.
   */
  private static final MobileAppVolatileSettings DEFAULT = new MobileAppVolatileSettings(100000);

  private final MultiThrottle overloadPrevention;

  private MobileAppVolatileSettings(final int adaptiveVisitPercentageMilliperc) {
    overloadPrevention = new MultiThrottle(adaptiveVisitPercentageMilliperc);
  }

  /**
   * @return the overloadPrevention
   */
  public MultiThrottle getOverloadPrevention() {
    return overloadPrevention;
  }

  public static MobileAppVolatileSettings fromJSONObject(final JSONObject value) {
    // The JSON value is read as milliperc; a fractional number is truncated by intValue.
    return new MobileAppVolatileSettings(value.queryNumber("adaptiveVisitPercentage", 100000).intValue());
  }

  /**
   * @return the default instance
   */
  public static MobileAppVolatileSettings getDefault() {
    return DEFAULT;
  }

}
