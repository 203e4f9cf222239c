/*
 * Wraps each RabbitMQIntrospection callback in a guard sequence. Each callback writes an optional
 * debug trace, checks the sensor flag where required, checks for a null tag and the link insertion
 * area, then calls utils.beginIntrospection, calls the shared delegate and ends introspection in a
 * finally block. Enter callbacks return a long flag set. It comes back unchanged when a check
 * fails, stripped of this sensor's flag when introspection cannot begin, and shaped by
 * handleIntrospectionResult on success. Every callback logs a caught Throwable and passes it to
 * rethrowIfNecessary. The returning Enter callbacks then yield the stripped flags plus
 * FLAG_ABORTED, while the rest simply return. The only shared state is the static sensor, logging
 * prefix, utils and delegate.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class RabbitMQIntrospectionWrapper {

  /**
   * Static initializers run in textual order, so this field must stay above LOGGING_PREFIX and
   * utils, which dereference it; moved below them, class initialization would throw a
   * NullPointerException.
   */
  private static final Sensor sensor       = AmqpSensor.get();

  private static final String LOGGING_PREFIX       = sensor.getLoggingPrefix();

  /**
   * One helper instance serves every callback for the sensor flag, link area and begin checks,
   * exception logging and rethrow decisions.
   */
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

  /**
   * A single delegate instance is shared by all threads; the wrapper keeps no per-call state of
   * its own beyond locals.
   */
  private static final RabbitMQIntrospection originalIntrospection = new RabbitMQIntrospection();

  private RabbitMQIntrospectionWrapper() {
    // Throwing here means the class is only ever used through its static methods.
    throw new RuntimeException("The constructor of generated Introspection Wrapper classes "
                               + "should never be called.");
  }

  @IntrospectionCall
  public static Object CreateMessagePropertiesWithMutableHeaders(
      Object messageProperties,
      Object anyRabbitMqObject
    ) 
    {
    // Unlike the other callbacks this one has no tag, flag or link-area gating and no begin/end
    // pairing; it only traces and delegates.
    try {
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class, "CreateMessagePropertiesWithMutableHeaders",
                                   null);
      }

      Object retVal = originalIntrospection.CreateMessagePropertiesWithMutableHeaders(
          messageProperties,
          anyRabbitMqObject);

      return retVal;

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.CreateMessagePropertiesWithMutableHeaders", null, ex);

      utils.rethrowIfNecessary(ex);
    }
    // Reached only when rethrowIfNecessary lets the exception pass, so the caller then receives
    // null instead of properties.
    return null;
  }


  @IntrospectionCall
  public static long BasicPublishEnter(
        long sensors,
        Object traceTag, 
        int serialNo,
        Object channel,
        String exchange,
        String routingKey,
        Object basicProperties,
        byte[] messageBody) 
    {
    // Both locals live outside the try so the catch can log the tag and the finally can see
    // whether begin succeeded; endIntrospection is paired only with a successful
    // beginIntrospection.
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      // The cast sits inside the try, so a wrong argument type becomes a logged ClassCastException
      // handled like any other failure.
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class, "BasicPublishEnter", tag, serialNo);
      }
      // Failing the flag, null-tag or link-area check returns the caller's flags untouched, so
      // nothing is recorded as aborted.
      if (!utils.checkSensorFlag(sensors)) 
        return sensors;

      if (tag == null) 
        return sensors;

      if (!utils.checkLinkInsertionArea(tag)) 
        return sensors;

      // When introspection cannot begin, only this sensor's flag is cleared from the returned
      // value; other bits in sensors are kept.
      if (!utils.beginIntrospection(tag)) 
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());

      beganIntrospection = true;
      
      IntrospectionResult retVal = originalIntrospection.BasicPublishEnter(
          tag, serialNo, channel,
          exchange, routingKey, basicProperties, messageBody);

      // The delegate's IntrospectionResult, not the wrapper, decides the flags returned on the
      // normal path; the finally block still runs after this call returns.
      return utils.handleIntrospectionResult(
          retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.BasicPublishEnter", tag, ex); 

      utils.rethrowIfNecessary(ex);

    } finally {
      // Runs on every exit from the try, including the early returns after beganIntrospection was
      // set and the successful return above.
      if (beganIntrospection) 
        tag.endIntrospection();
    }
    // Only reached after a caught Throwable that was not rethrown. For example, if sensors holds
    // nothing but this sensor's flag, the result is exactly FLAG_ABORTED.
    return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) 
      | SensorConstants.FLAG_ABORTED;
  }

  @IntrospectionCall
  public static void BasicPublishExit(
          Object traceTag, 
          int serialNo,
          Object basicProperties) 
    {
      
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "BasicPublishExit", tag, serialNo);
      }

      // Exit callbacks take no sensors argument, so the null tag is the first gate after tracing.
      if (tag == null) 
        return;

      if (!utils.checkLinkInsertionArea(tag)) 
        return;

      if (!utils.beginIntrospection(tag)) 
        return;

      beganIntrospection = true;
      
      originalIntrospection.BasicPublishExit(
          tag, serialNo, basicProperties);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.BasicPublishExit", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }

  }

  @IntrospectionCall
  public static void BasicPublishInsertLink(
          long sensors,
          Object traceTag,
          Object messageProperties) 
    {    
      TraceTag tag = null;
      boolean beganIntrospection = false;
      try {
        tag = (TraceTag) traceTag;
        if (sensor.isDebug()) {

          Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                     "BasicPublishInsertLink", tag);
        }

        // The null check on messageProperties comes before every other gate and is logged, so a
        // missing carrier is reported even when the sensor flag is off.
        if (messageProperties == null) {
          utils.logFailedNullCheck("messageProperties");
          return;
        }

        if (!utils.checkSensorFlag(sensors)) 
          return;

        if (tag == null) 
          return;

        // Only this callback also requires checkSubPathStarted, so a link is inserted into the
        // message properties only after a subpath exists on the tag.
        if (!utils.checkSubPathStarted(tag)) 
          return;

        if (!utils.checkLinkInsertionArea(tag)) 
          return;

        if (!utils.beginIntrospection(tag)) 
          return;

        beganIntrospection = true;

        originalIntrospection.BasicPublishInsertLink(
              tag,
              messageProperties);          

      } catch (final Throwable ex) {

        utils.logException("RabbitMQIntrospection.BasicPublishInsertLink", tag, ex);

        utils.rethrowIfNecessary(ex);

      } finally {
        if (beganIntrospection) 
          tag.endIntrospection();
      }
  }


  @IntrospectionCall
  public static long HandleDeliveryEnter(
          long sensors, 
          Object traceTag, 
          int serialNo,
          Object consumer,
          Object envelope,
          Object basicProperties,
          byte[] messageBody) 
    {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                  "HandleDeliveryEnter", tag, serialNo);
      }
      
      // Same gating and flag results as BasicPublishEnter, applied to delivery handling with
      // consumer, envelope and body forwarded.
      if (!utils.checkSensorFlag(sensors)) 
        return sensors;

      if (tag == null) 
        return sensors;

      if (!utils.checkLinkInsertionArea(tag)) 
        return sensors;

      if (!utils.beginIntrospection(tag)) 
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());

      beganIntrospection = true;
      
      IntrospectionResult retVal = originalIntrospection.HandleDeliveryEnter(
          tag, serialNo, consumer, envelope, basicProperties, messageBody);

      return utils.handleIntrospectionResult(
          retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

        utils.logException("RabbitMQIntrospection.HandleDeliveryEnter", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }
    // Same abort result as in BasicPublishEnter after an exception that was not rethrown.
    return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) 
      | SensorConstants.FLAG_ABORTED;
  }

  
  @IntrospectionCall
  public static void HandleDeliveryQueueingConsumerForwardLink(
          Object traceTag, 
          Object messageProperties) 
    {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "HandleDeliveryQueueingConsumerForwardLink", tag);
      }

      // Same null-first order as BasicPublishInsertLink, but without a sensor flag or subpath
      // check.
      if (messageProperties == null) {
        utils.logFailedNullCheck("messageProperties");
        return;
      }

      if (tag == null) 
        return;

      if (!utils.checkLinkInsertionArea(tag)) 
        return;

      if (!utils.beginIntrospection(tag)) 
        return;

      beganIntrospection = true;
      
      originalIntrospection.HandleDeliveryQueueingConsumerForwardLink(
          tag, messageProperties);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.HandleDeliveryQueueingConsumerForwardLink", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }

  }


  @IntrospectionCall
  public static void HandleDeliveryExit(
          Object traceTag, 
          int serialNo) 
    {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      // The trace call is the single statement governed by this if, despite the lack of braces.
      if (sensor.isDebug()) 
        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "HandleDeliveryExit", tag, serialNo);
      

      if (tag == null) 
        return;

      if (!utils.checkLinkInsertionArea(tag)) 
        return;

      if (!utils.beginIntrospection(tag)) 
        return;
      beganIntrospection = true;
      
      originalIntrospection.HandleDeliveryExit(
          tag, serialNo);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.HandleDeliveryExit", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }

  }


  @IntrospectionCall
  public static long BasicGetEnter(
          long sensors,
          Object traceTag, 
          int serialNo) 
    {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {      
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "BasicGetEnter", tag, serialNo);
      }
      
      if (!utils.checkSensorFlag(sensors)) 
        return sensors;

      if (tag == null) 
        return sensors;

      if (!utils.checkLinkInsertionArea(tag)) 
        return sensors;

      if (!utils.beginIntrospection(tag)) 
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());

      beganIntrospection = true;

      // Only the tag and serialNo are forwarded; no channel or message data is available at this
      // point.
      IntrospectionResult retVal = originalIntrospection.BasicGetEnter(tag, serialNo);

      return utils.handleIntrospectionResult(
          retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.BasicGetEnter", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) 
        tag.endIntrospection();
    }
    return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) 
      | SensorConstants.FLAG_ABORTED;
  }


  @IntrospectionCall
  public static void BasicGetExit(
          Object traceTag, 
          int serialNo, 
          long methodHashId, 
          Object channel, 
          Object consumer, 
          Object envelope, 
          byte[] messageBody, 
          Object messageProperties) 
    {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "BasicGetExit", tag, serialNo);
      }

      if (tag == null) 
        return;

      if (!utils.checkLinkInsertionArea(tag)) 
        return;

      if (!utils.beginIntrospection(tag)) 
        return;
      beganIntrospection = true;
      
      // The full received-message context, including methodHashId, is forwarded unchanged to the
      // delegate.
      originalIntrospection.BasicGetExit(
          tag, serialNo, methodHashId, channel, consumer, envelope, messageBody, messageProperties);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.BasicGetExit", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }

  }

  @IntrospectionCall
  public static void BasicGetExitOrException(
          long sensors,
          Object traceTag, 
          int serialNo, 
          Object channel,
          Object consumer) 
    {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "BasicGetExitOrException", tag, serialNo);
      }

      // The sensors value is not checked here; it is passed through to the delegate as its first
      // argument.
      if (tag == null) 
        return;

      if (!utils.checkLinkInsertionArea(tag)) 
        return;

      if (!utils.beginIntrospection(tag)) 
        return;

      beganIntrospection = true;
      
      originalIntrospection.BasicGetExitOrException(
          sensors, tag, serialNo, channel, consumer);

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.BasicGetExitOrException", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }
  }


  @IntrospectionCall
  public static void NextDeliveryUplink(
          long sensors,  
          Object traceTag, 
          int serialNo,
          long methodHashId,
          Object envelope,
          Object basicProperties) 
    {
      
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "NextDeliveryUplink", tag, serialNo);
      }

      // Although this callback returns nothing, it still gates on the sensor flag before touching
      // the tag.
      if (!utils.checkSensorFlag(sensors)) 
        return;

      if (tag == null) 
        return;

      if (!utils.checkLinkInsertionArea(tag)) 
        return;

      if (!utils.beginIntrospection(tag)) 
        return;

      beganIntrospection = true;
      
      originalIntrospection.NextDeliveryUplink(
          tag, serialNo, methodHashId, envelope, basicProperties);      

    } catch (final Throwable ex) {

      utils.logException("RabbitMQIntrospection.NextDeliveryUplink", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }
  }


  @IntrospectionCall
  public static void QueueDeclareEnter(
          long sensors,  
          Object traceTag, 
          String queue,
          boolean durable,
          boolean exclusive,
          boolean autoDelete) 
    {
      
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
     
      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                                   "QueueDeclareEnter", tag);
      }
     
      if (!utils.checkSensorFlag(sensors)) 
        return;     
      
      if (tag == null) 
        return;      

      if (!utils.checkLinkInsertionArea(tag)) 
        return;  
      
      // Returns void, so a skipped call and a failed call look the same to the caller.
      if (!utils.beginIntrospection(tag)) 
        return;

      beganIntrospection = true;
      
      originalIntrospection.QueueDeclareEnter(
          tag, queue, durable, exclusive, autoDelete);

    } catch (final Throwable ex) {
      utils.logException("RabbitMQIntrospection.QueueDeclareEnter", tag, ex);
      utils.rethrowIfNecessary(ex);

    } finally {
      if (beganIntrospection) 
        tag.endIntrospection();
    }
    
  }

  @IntrospectionCall
    public static long ConsumerDispatcherEnter(
        long sensors,
        Object traceTag,
        Object this_
        )
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, RabbitMQIntrospection.class,
                        "ConsumerDispatcherEnter", tag);
            }

            if (!utils.checkSensorFlag(sensors))
                return sensors;

            if (tag == null)
                return sensors;

            if (!utils.checkLinkInsertionArea(tag))
                return sensors;

            if (!utils.beginIntrospection(tag))
                return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());

            beganIntrospection = true;

            // The receiver object this_ is forwarded as is, with no null check in the wrapper.
            IntrospectionResult retVal = originalIntrospection.ConsumerDispatcherEnter(
                    tag, this_);
            
            return utils.handleIntrospectionResult(
                    retVal, sensors, 0L, false);

        } catch (final Throwable ex) {
            utils.logException("RabbitMQIntrospection.ConsumerDispatcherEnter", tag, ex);

            utils.rethrowIfNecessary(ex);

        } finally {
            if (beganIntrospection)
                tag.endIntrospection();
        }
        // Same abort result as in the other returning Enter callbacks.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
                | SensorConstants.FLAG_ABORTED;
    }

    @IntrospectionCall
    public static void ConsumerDispatcherExit(
        long sensors,
        Object traceTag
        )
    {
        
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, RabbitMQIntrospection.class, "ConsumerDispatcherExit", tag);
            }

            // Unlike the other Exit callbacks, this one also requires the sensor flag.
            if (!utils.checkSensorFlag(sensors))
                return ;

            if (tag == null)
                return ;

            if (!utils.checkLinkInsertionArea(tag))
                return ;

            if (!utils.beginIntrospection(tag))
                return ;

            beganIntrospection = true;

            originalIntrospection.ConsumerDispatcherExit(tag);


        } catch (final Throwable ex) {

            utils.logException("RabbitMQIntrospection.ConsumerDispatcherExit", tag, ex);

            utils.rethrowIfNecessary(ex);

        } finally {

            if (beganIntrospection)
                tag.endIntrospection();
        }
    }
}
