/*
 * One shared instance counts JavaScript agent responses by status (200, 204, 304, 4xx, 500) and
 * requests to the beacon URI. Callers bump a counter through the inc methods.
 * addRUMStatisticMeasurements later turns the six counts into measurements, logs them when debug
 * is on and any count is nonzero, and resets them, so each report covers the time since the
 * previous one. reset can also be called on its own to drop the counts.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.constants.RUMStatisticsConstants;
import com.dynatrace.agent.measures.core.AgentMeasurement;
import com.dynatrace.agent.measures.core.SimpleAgentMeasurement;

import java.util.Collection;

public final class RUMStatistics implements RUMStatisticsConstants {
  
  /**
   * Created eagerly; the constructor is private, so get is the only way to reach the counters.
   */
  private static final RUMStatistics INSTANCE = new RUMStatistics();

  public static RUMStatistics get() {
      return INSTANCE;
  }
  
  private RUMStatistics() {}
  
  private int jsAgentResponse200 = 0;
  
  private int jsAgentResponse204 = 0;
  
  private int jsAgentResponse304 = 0;
  
  private int jsAgentResponse4xx = 0;
  
  private int jsAgentResponse500 = 0;
  
  private int beaconURIrequests = 0;
  
  /**
   * Adds exactly six measurements, one per counter, each under a fixed time series id. A null
   * collection adds nothing and skips the reset, so the counts carry over to the next call.
   */
  public void addRUMStatisticMeasurements(final Collection<AgentMeasurement> agentMeasurements) {
    if (agentMeasurements != null) {
      agentMeasurements.add(create(80200L, jsAgentResponse200));
      agentMeasurements.add(create(80205L, jsAgentResponse204));
      agentMeasurements.add(create(80201L, jsAgentResponse304));
      agentMeasurements.add(create(80206L, jsAgentResponse4xx));
      agentMeasurements.add(create(80207L, jsAgentResponse500));
      agentMeasurements.add(create(80202L, beaconURIrequests));
      // The log line is skipped when every counter is zero, so idle periods produce no output.
      if (UemIntrospectionHelper.isDebug()
          && (jsAgentResponse200 > 0 || jsAgentResponse204 > 0 || jsAgentResponse304 > 0 ||
              jsAgentResponse4xx > 0 || jsAgentResponse500 > 0 || beaconURIrequests > 0)) {
        Logger.logDebugF("uem       ",
            "RUM stats [%d]: - JS agent responses (200): %d, JS agent responses (204): %d, JS agent responses (304): %d, JS agent responses (4xx): %d, JS agent responses (500): %d, requests to beacon URI: %d",
            hashCode(),
            jsAgentResponse200,
            jsAgentResponse204,
            jsAgentResponse304,
            jsAgentResponse4xx,
            jsAgentResponse500,
            beaconURIrequests);
      }
      // Resetting after adding means the reported values are counts since the last report, not
      // running totals.
      reset();
    }
  }
  
  /**
   * Wraps a counter value in a SimpleAgentMeasurement for the given time series id; the other two
   * arguments are always null and false.
   */
  private static AgentMeasurement create(final long timeseriesId, final int value) {
    return new SimpleAgentMeasurement(timeseriesId, null, value, false);
  }
  
  /**
   * Each inc method adds one to its own counter and, in debug mode, logs the new value with this
   * object's hash code.
   */
  public void incAgentResponse200Count() {
    jsAgentResponse200++;
    if (UemIntrospectionHelper.isDebug()) {
      Logger.logDebugF("uem       ", "RUM stats [%d]: js agent response (200) count - new value: %d", hashCode(), jsAgentResponse200);
    }
  }
  
  public void incAgentResponse204Count() {
    jsAgentResponse204++;
    if (UemIntrospectionHelper.isDebug()) {
      Logger.logDebugF("uem       ", "RUM stats [%d]: js agent response (204) count - new value: %d", hashCode(), jsAgentResponse204);
    }
  }
  
  public void incAgentResponse304Count() {
    jsAgentResponse304++;
    if (UemIntrospectionHelper.isDebug()) {
      Logger.logDebugF("uem       ", "RUM stats [%d]: js agent response (304) count - new value: %d", hashCode(), jsAgentResponse304);
    }
  }
  
  public void incAgentResponse4xxCount() {
    jsAgentResponse4xx++;
    if (UemIntrospectionHelper.isDebug()) {
      Logger.logDebugF("uem       ", "RUM stats [%d]: js agent response (400) count - new value: %d", hashCode(), jsAgentResponse4xx);
    }
  }
  
  public void incAgentResponse500Count() {
    jsAgentResponse500++;
    if (UemIntrospectionHelper.isDebug()) {
      Logger.logDebugF("uem       ", "RUM stats [%d]: js agent response (500) count - new value: %d", hashCode(), jsAgentResponse500);
    }
  }
  
  public void incBeaconURIRequestCount() {
    beaconURIrequests++;
    if (UemIntrospectionHelper.isDebug()) {
      Logger.logDebugF("uem       ", "RUM stats [%d]: beacon uri request count - new value: %d", hashCode(), beaconURIrequests);
    }
  }
  
  /**
   * Sets all six counters back to zero.
   */
  public void reset() {
    jsAgentResponse200 = 0;
    jsAgentResponse204 = 0;
    jsAgentResponse304 = 0;
    jsAgentResponse4xx = 0;
    jsAgentResponse500 = 0;
    beaconURIrequests = 0;
  }
  
}
