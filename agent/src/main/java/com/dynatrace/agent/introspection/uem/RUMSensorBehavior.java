/*
 * Packs a set of sensor behavior switches into one int bit mask and answers questions about single
 * bits. fromJSON builds the mask from an array of behavior names, and each query method tests the
 * bit of one SerializationConstants.Behavior flag. A request header name is carried alongside but
 * left out of equals, hashCode and toString.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.json.JSONObject;

public class RUMSensorBehavior {

  /**
   * State 0 sets no bit, so every query method returns false.
   */
  public static final RUMSensorBehavior DEFAULT = new RUMSensorBehavior(0, null);

  private final int state;

  private final String requestHeaderDisablingRUM;

  /**
   * ORs the flag of each recognized name into state. For ["disableAllRUM", "bogus"] only the
   * disableAllRUM bit is set, and the unknown name is skipped. A null or empty array gives state
   * 0, and the header field is always null here.
   */
  public static RUMSensorBehavior fromJSON(final JSONObject.JSONArray jsonArray) {
    int state = 0;
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.size(); i++) {
        // valueOf throws for unknown names instead of returning null
        SerializationConstants.Behavior behavior;
        try {
          behavior = SerializationConstants.Behavior.valueOf(jsonArray.get(i).toString());
        } catch (final IllegalArgumentException e) {
          behavior = null;
        }
        if (behavior != null) {
          // Because the flags are ORed, a repeated name sets its bit only once.
          state |= behavior.getFlag();
        }
      }
    }

    return new RUMSensorBehavior(state, null);
  }

  public RUMSensorBehavior(final int state, final String requestHeaderDisablingRUM) {
    this.state = state;
    this.requestHeaderDisablingRUM = requestHeaderDisablingRUM;
  }

  public int getState() {
    return state;
  }

  public boolean enablesHealthCheck() {
    // Tests a single bit, so other bits set in state do not change the answer.
    return (state & SerializationConstants.Behavior.enableHealthCheck.getFlag()) != 0;
  }

  public boolean ignoresRestrictions() {
    return (state & SerializationConstants.Behavior.ignoreRestrictions.getFlag()) != 0;
  }

  public boolean disablesAllRUM() {
    return (state & SerializationConstants.Behavior.disableAllRUM.getFlag()) != 0;
  }

  public boolean enablesDebugLogging() {
    return (state & SerializationConstants.Behavior.enableDebugLog.getFlag()) != 0;
  }

  @Override
  public String toString() {
    // Lists the names of the set flags after the raw number; nothing follows the semicolon when
    // state is 0.
    final StringBuilder b = new StringBuilder().append("RUMSensorBehavior.state = ").append(state).append("; ");
    if (enablesHealthCheck()) {
      b.append("enableHealthCheck ");
    }
    if (ignoresRestrictions()) {
      b.append("ignoresRestrictions ");
    }
    if (disablesAllRUM()) {
      b.append("disablesAllRUM ");
    }
    if (enablesDebugLogging()) {
      b.append("enablesDebugLogging");
    }
    return b.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + state;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    // Only state is compared, so instances that differ only in their header name are equal.
    RUMSensorBehavior other = (RUMSensorBehavior) obj;
    if (state != other.state) {
      return false;
    }
    return true;
  }

  public String getRequestHeaderDisablingRUM() {
    return requestHeaderDisablingRUM;
  }



}
