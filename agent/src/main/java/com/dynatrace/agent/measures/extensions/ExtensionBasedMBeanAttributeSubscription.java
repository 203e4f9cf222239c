/*
 * Defines a subscription to one MBean attribute whose metric comes from a JMX extension rather
 * than built-in monitoring. It reports its source as an extension, returns the metric type it was
 * given, and sends attribute read errors to a status tracker passed in by the caller. The other
 * settings go unchanged to the parent subscription.
 */
package com.dynatrace.agent.measures.extensions;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.AggregationType;
import com.dynatrace.agent.measures.core.MeType;
import com.dynatrace.agent.measures.core.MetricType;
import com.dynatrace.agent.measures.core.attributepath.AttributePath;
import com.dynatrace.agent.measures.jmx.MBeanAttributeSubscription;
import com.dynatrace.agent.measures.jmx.MBeanSubscriptionSource;

import javax.management.ObjectName;

public class ExtensionBasedMBeanAttributeSubscription extends MBeanAttributeSubscription {

  private final JmxExtensionStatusTracker statusTracker;
  /**
   * Kept here rather than passed to the parent constructor, so getMetricType returns exactly the
   * value the caller chose.
   */
  private final MetricType metricType;

  public ExtensionBasedMBeanAttributeSubscription(
      String pluginId,
      JmxExtensionStatusTracker statusTracker,
      String timeseriesKey,
      MetricType metricType,
      AggregationType aggregationType,
      boolean calculateDelta,
      boolean calculateRate,
      String attributeName,
      AttributePath attributePath,
      MeType meType) {
    super(
        pluginId,
        timeseriesKey,
        aggregationType,
        calculateDelta,
        calculateRate,
        attributeName,
        attributePath,
        meType);

    this.statusTracker = statusTracker;
    this.metricType = metricType;
  }

  @Override
  public MBeanSubscriptionSource getSource() {
    return MBeanSubscriptionSource.EXTENSION;
  }

  @Override
  public MetricType getMetricType() {
    return metricType;
  }

  public JmxExtensionStatusTracker getStatusTracker() {
    return statusTracker;
  }

  @Override
  public void addError(ObjectName objectName, ExtensionErrorType error) {
    if (DebugFlags.debugMetricsJava) {
      Logger.logDebugF(
          "metrics   ",
          "Observed error %s for metric '%s' of extension '%s' on MBean '%s' and attribute '%s'",
          error.name(),
          getTimeseriesKey(),
          getPluginId(),
          objectName,
          getAttributeName());
    }

    statusTracker.notifyError();
  }
}
