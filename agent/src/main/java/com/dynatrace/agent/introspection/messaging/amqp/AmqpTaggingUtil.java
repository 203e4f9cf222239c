/*
 * Carries a trace link through RabbitMQ message property headers and reaches the client classes
 * only by reflection. On the sending side, a copy of the properties gets a writable headers map,
 * and insertLinkIntoMessageProperties then stores the tag's async link in it. On the receiving
 * side, the link is read back and used as the uplink when a sub path is started. Header lookups
 * share one helper that warns when headers are missing, unless the caller allows that.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.HashMap;
import java.util.Map;

public final class AmqpTaggingUtil {
  /**
   * Header key under which the link string is stored and looked up.
   */
  private static final String LINK_PROPERTY_NAME = "dtdTraceTagInfo";
  private static final ReflectiveInvoker reflectiveInvoker = AmqpSensor.get().getReflectiveInvoker();

  public static boolean isTagging() {
    // The debug flag turns tagging on even when the configuration turns it off.
    return AmqpSensor.get().getConfig().enableTagging || DebugFlags.debugEnableAmqpTaggingJava;
  }

  /**
   * The class is loaded through the caller's loader; if RabbitMQ is not visible there,
   * ClassNotFoundException propagates.
   */
  public static Object getMinimalBasicMessageProperties(ClassLoader classLoader)
      throws ClassNotFoundException {
    // Load the MessageProperties class from the RabbitMQ classes
    Class<?> messagePropertiesClass = classLoader.loadClass(
        "com.rabbitmq.client.MessageProperties");
    // Retrieve and return the static field MINIMAL_BASIC
    return AmqpSensor.get().getStaticReflectiveInvoker()
        .publicOnly()
        .getField(Object.class, messagePropertiesClass, "MINIMAL_BASIC")
        .get();
  }

  /**
   * Calls builder() and then build() to get a separate properties object, and returns null if
   * either step yields null.
   */
  public static Object copyMessagePropertiesWithMutableHeaders(Object properties) {
    Object propertiesBuilder = reflectiveInvoker
        .publicOnly()
        .getMethod(Object.class, properties, "builder")
        .invoke();
    if (propertiesBuilder == null) {
      return null;
    }
    Object copy = reflectiveInvoker
        .publicOnly()
        .getMethod(Object.class, propertiesBuilder, "build")
        .invoke();
    if (copy == null) {
      return null;
    }
    // Null headers are allowed here without a warning; they become an empty HashMap.
    Map<String, Object> immutableHeaders = getMessageHeaders(properties, true);
    Map<String, Object> mutableHeaders = immutableHeaders == null
        ? new HashMap<String, Object>()
        : new HashMap<String, Object>(immutableHeaders);
    // The copy's headers field is replaced directly, so later puts go into a HashMap instead of
    // the map taken from the original.
    reflectiveInvoker
        .getField(Map.class, copy, "headers")
        .set(mutableHeaders);
    return copy;
  }

  /**
   * Needs a headers map that is present and accepts puts, such as the one set by
   * copyMessagePropertiesWithMutableHeaders; otherwise it returns null without creating a link.
   */
  public static String insertLinkIntoMessageProperties(TraceTag tag, Object messageProperties) {
    Map<String, Object> headers = getMessageHeaders(messageProperties, false);
    if (headers == null) {
      return null;
    }
    String link = tag.insertAsyncLinkAndGetString(SensorConstants.SENSOR_ID_AMQP);
    if (link == null) {
      AmqpSensor.get().logThrottledWarning("  - Could not insert sync link");
      return null;
    }
    headers.put(LINK_PROPERTY_NAME, link);
    if (DebugFlags.debugAmqpIntrospectionJava) {
      Logger.logDebug("amqp      ", Logger.Padding.SUCCESS, "Inserted link " + link);
    }
    return link;
  }

  /**
   * Returns the header value's toString, or null when there are no headers or no entry.
   */
  public static String getLinkFromMessageProperties(Object messageProperties) {
    Map<String, Object> headers = getMessageHeaders(messageProperties, false);
    if (headers == null) {
      return null;
    }
    Object rawLink = headers.get(LINK_PROPERTY_NAME);
    String link = rawLink != null ? rawLink.toString() : null;
    if (DebugFlags.debugAmqpIntrospectionJava) {
      if (link != null) {
        Logger.logDebug("amqp      ", Logger.Padding.SUCCESS, "Found link " + link);
      } else {
        Logger.logDebug("amqp      ", Logger.Padding.ABORT, "No link found");
      }
    }
    return link;
  }

  public static boolean ensureSubPathWithUplinkIsStartedFromMessageProperties(TraceTag tag, int dtNumber, Object messageProperties) {
    String link = null;
    if (messageProperties == null) {
      if (DebugFlags.debugAmqpIntrospectionJava) {
        Logger.logDebug("amqp      ", Logger.Padding.ABORT, "messageProperties == null");
      }
    } else {
      link = getLinkFromMessageProperties(messageProperties);
    }
    // Even when there are no properties or no link, a sub path is still requested, with a null
    // uplink; its success is returned unchanged.
    if (!tag.ensureSubPathWithUplinkIsStarted(AmqpSensor.get(), dtNumber, link)) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> getMessageHeaders(Object properties, boolean nullAllowed) {
    Map<String, Object> headers = (Map<String, Object>) reflectiveInvoker
        .publicOnly()
        .getMethod(Map.class, properties, "getHeaders")
        .invoke();
    if (headers == null && !nullAllowed) {
      AmqpSensor.get().logThrottledWarning("  - Could not get message headers from message properties");
    }
    return headers;
  }
}
