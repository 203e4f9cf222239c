/*
 * Forwards instrumentation callbacks from Kafka producers, consumers, Kafka Streams threads, tasks
 * and processor nodes, and Camel Kafka consumers to one shared KafkaIntrospection delegate. Most
 * entry points run the same guard chain before delegating: cast the tag, emit a debug trace, check
 * the sensors word, reject a null tag, check the link insertion area, then begin introspection on
 * the tag. A finally block ends introspection only if it began, so every successful begin is
 * paired with one end on the same tag. The three long-returning enter methods hand back a sensors
 * word rather than anything from the delegate. The two Camel methods skip the begin/end bracket
 * entirely.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Guards for each introspection entry point: checks sensor flags and the tag, brackets the call
 * with begin/endIntrospection, and logs and swallows throwables unless rethrowIfNecessary rethrows
 * them.
 */
public final class KafkaIntrospectionWrapper {

  /**
   * Initialisation order matters: the logging prefix and utils depend on sensor being set first.
   */
  private static final Sensor sensor = KafkaSensor.get();
  /**
   * Read once when the class loads, then handed to the shared utils instance together with the
   * sensor.
   */
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  /**
   * A single delegate instance serves every entry point. Apart from
   * CamelKafkaConsumerBeforeProcess, it gets only the tag and the call arguments, never the
   * sensors word.
   */
  private static final KafkaIntrospection originalIntrospection = new KafkaIntrospection();

  /**
   * Only static entry points exist; construction is rejected outright.
   */
  private KafkaIntrospectionWrapper() {
    // Throwing instead of leaving an empty private constructor makes even reflective instantiation
    // fail.
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  @IntrospectionCall
  public static Object KafkaProducerConstructor(long sensors, Object traceTag, Object config) {
    // Declared outside the try so the catch block can log it. If the cast below fails, it is still
    // null when logged.
    TraceTag tag = null;
    // Set only after beginIntrospection succeeds, so the finally block ends introspection exactly
    // when it began.
    boolean beganIntrospection = false;
    try {
      // An argument that is not a TraceTag raises ClassCastException, which the catch below logs
      // and passes to rethrowIfNecessary.
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        // Tracing happens before the sensor flag check, so calls that are skipped afterwards still
        // show up in debug output.
        Logger.traceMethodCall(sensor, KafkaIntrospection.class, "KafkaProducerConstructor", tag);
      }

      // The flag check comes before the null-tag check. When either fails, the caller gets null,
      // the same value as a swallowed throwable.
      if (!utils.checkSensorFlag(sensors)) {
        return null;
      }

      if (tag == null) {
        return null;
      }

      if (!utils.beginIntrospection(tag)) {
        return null;
      }
      beganIntrospection = true;

      // The delegate's result is returned to the instrumented constructor unchanged.
      Object retVal = originalIntrospection.KafkaProducerConstructor(config);
      return retVal;

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.KafkaProducerConstructor", tag, ex);
      utils.rethrowIfNecessary(ex);
      // Reached only when rethrowIfNecessary returns normally. The caller then sees the same null
      // as for a skipped call.
      return null;
    } finally {
      // tag is non-null here because beganIntrospection is only set after the null check.
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Same guard chain as KafkaProducerConstructor. The two constructor wrappers are the only
   * methods that begin introspection without checking the link insertion area.
   */
  @IntrospectionCall
  public static Object KafkaConsumerConstructor(long sensors, Object traceTag, Object config) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, KafkaIntrospection.class, "KafkaConsumerConstructor", tag);
      }

      if (!utils.checkSensorFlag(sensors)) {
        return null;
      }

      if (tag == null) {
        return null;
      }

      if (!utils.beginIntrospection(tag)) {
        return null;
      }
      beganIntrospection = true;

      // Only the config object is passed on. The tag is used solely for the begin/end bracket
      // here.
      Object retVal = originalIntrospection.KafkaConsumerConstructor(config);
      return retVal;

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.KafkaConsumerConstructor", tag, ex);
      utils.rethrowIfNecessary(ex);
      return null;
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Returns the updated sensor flag word for the matching exit call.
   */
  @IntrospectionCall
  public static long SendEnter(
      long sensors, Object traceTag, int serialNo, Object thisArg, Object record) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, KafkaIntrospection.class, "SendEnter", tag, serialNo);
      }

      if (!utils.checkSensorFlag(sensors)) {
        // Every early skip returns the incoming word untouched. For example, a word passed in with
        // this sensor's flag cleared comes back with it still cleared.
        return sensors;
      }

      if (tag == null) {
        return sensors;
      }

      // Outside the link insertion area the flags are returned unchanged, so the sensor stays
      // active.
      if (!utils.checkLinkInsertionArea(tag)) {
        return sensors;
      }

      // If introspection cannot begin, this sensor's flag is cleared so the exit side skips it.
      if (!utils.beginIntrospection(tag)) {
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }
      beganIntrospection = true;

      // thisArg and record go to the delegate as received. This wrapper does no null check on
      // them.
      IntrospectionResult retVal = originalIntrospection.SendEnter(tag, serialNo, thisArg, record);
      // handleIntrospectionResult turns the delegate's result back into a flag word built from the
      // incoming sensors. The 0L and false arguments are identical in all three long-returning
      // entry points.
      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.SendEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      // On failure the sensor flag is cleared and the top flag bit 0x4000000000000000 is set in
      // the returned word.
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  @IntrospectionCall
  public static void SendInsertLink(long sensors, Object traceTag, int serialNo, Object record) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, KafkaIntrospection.class, "SendInsertLink", tag, serialNo);
      }

      if (!utils.checkSensorFlag(sensors)) {
        return;
      }

      if (tag == null) {
        return;
      }

      // A link is only inserted when a sub-path has already been started on this tag.
      if (!utils.checkSubPathStarted(tag)) {
        return;
      }

      // Checked after the sub-path check, so introspection begins only when both conditions hold.
      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      // Returns nothing. Any effect comes from the delegate working on the tag and record.
      originalIntrospection.SendInsertLink(tag, serialNo, record);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.SendInsertLink", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Has no sensors parameter, so it runs whenever the tag passes the area check, independent of
   * what SendEnter returned.
   */
  @IntrospectionCall
  public static void SendExit(Object traceTag, int serialNo) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, KafkaIntrospection.class, "SendExit", tag, serialNo);
      }

      // With no sensors word to check, the null tag is the first thing that can stop this call.
      if (tag == null) {
        return;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      // serialNo is forwarded as received. This wrapper does not compare it with any value from
      // SendEnter.
      originalIntrospection.SendExit(tag, serialNo);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.SendExit", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * No debug trace call here, unlike the send entry points.
   */
  @IntrospectionCall
  public static void StreamThreadRunOnceEnter(long sensors, Object traceTag, Object consumer) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      // With no debug trace, the flag check is the first step. A skipped call therefore leaves no
      // output at all.
      if (!utils.checkSensorFlag(sensors)) {
        return;
      }

      if (tag == null) {
        return;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      // The consumer object is forwarded without a null check.
      originalIntrospection.StreamThreadRunOnceEnter(tag, consumer);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.StreamThreadRunOnceEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Exit counterpart of StreamThreadRunOnceEnter. Unlike SendExit and ProcessorNodeProcessExit, it
   * still takes and checks a sensors word, and like its enter method it emits no debug trace.
   */
  @IntrospectionCall
  public static void StreamThreadRunOnceExit(long sensors, Object traceTag) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (!utils.checkSensorFlag(sensors)) {
        return;
      }

      if (tag == null) {
        return;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      originalIntrospection.StreamThreadRunOnceExit(tag);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.StreamThreadRunOnceExit", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Same guard chain as the send entry points, including the debug trace. The trace passes no
   * serial number because this method takes none.
   */
  @IntrospectionCall
  public static void StreamTaskProcessCustomEnter(
      long sensors, Object traceTag, Object stampedRecord) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, KafkaIntrospection.class, "StreamTaskProcessCustomEnter", tag);
      }

      if (!utils.checkSensorFlag(sensors)) {
        return;
      }

      if (tag == null) {
        return;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      // stampedRecord is forwarded as received. A null value is not rejected here.
      originalIntrospection.StreamTaskProcessCustomEnter(tag, stampedRecord);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.StreamTaskProcessCustomEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Receives only the sensors word and the tag, so the delegate is not told whether processing
   * ended normally or by an exception.
   */
  @IntrospectionCall
  public static void StreamTaskProcessExitOrException(long sensors, Object traceTag) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (!utils.checkSensorFlag(sensors)) {
        return;
      }

      if (tag == null) {
        return;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      // The same call is made for both outcomes, so the delegate cannot tell them apart from its
      // arguments.
      originalIntrospection.StreamTaskProcessExitOrException(tag);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.StreamTaskProcessExitOrException", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Same flag handling as SendEnter: unchanged flags on early skip, flag cleared when
   * introspection cannot begin, flag cleared plus 0x4000000000000000 on a throwable.
   */
  @IntrospectionCall
  public static long ProcessorNodeProcessEnter(
      long sensors, Object traceTag, int serialNo, Object thisValue) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, KafkaIntrospection.class, "ProcessorNodeProcessEnter", tag, serialNo);
      }

      if (!utils.checkSensorFlag(sensors)) {
        return sensors;
      }

      if (tag == null) {
        return sensors;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return sensors;
      }

      if (!utils.beginIntrospection(tag)) {
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }
      beganIntrospection = true;

      // thisValue is the processor node instance that was passed in. It goes to the delegate
      // unchecked, along with the serial number.
      IntrospectionResult retVal =
          originalIntrospection.ProcessorNodeProcessEnter(tag, serialNo, thisValue);
      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.ProcessorNodeProcessEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Variant that also receives the record being processed.
   */
  @IntrospectionCall
  public static long ProcessorNodeProcessEnter27(
      long sensors, Object traceTag, int serialNo, Object thisValue, Object record) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, KafkaIntrospection.class, "ProcessorNodeProcessEnter27", tag, serialNo);
      }

      if (!utils.checkSensorFlag(sensors)) {
        return sensors;
      }

      if (tag == null) {
        return sensors;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return sensors;
      }

      if (!utils.beginIntrospection(tag)) {
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }
      beganIntrospection = true;

      // The extra record argument is routed to a separate delegate method. The guards and flag
      // handling match ProcessorNodeProcessEnter, and the debug trace uses this method's own name.
      IntrospectionResult retVal =
          originalIntrospection.ProcessorNodeProcessEnter27(tag, serialNo, thisValue, record);
      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.ProcessorNodeProcessEnter27", tag, ex);
      utils.rethrowIfNecessary(ex);
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Like SendExit, it is gated only by the tag, the link insertion area and beginIntrospection,
   * not by any sensors word.
   */
  @IntrospectionCall
  public static void ProcessorNodeProcessExit(Object traceTag, int serialNo) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, KafkaIntrospection.class, "ProcessorNodeProcessExit", tag, serialNo);
      }

      if (tag == null) {
        return;
      }

      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }

      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      originalIntrospection.ProcessorNodeProcessExit(tag, serialNo);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.ProcessorNodeProcessExit", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Unlike the other entry points, neither Camel method calls begin/endIntrospection or checks the
   * link insertion area, and the sensors word is passed on to the delegate.
   */
  @IntrospectionCall
  public static Object CamelKafkaConsumerBeforeProcess(
      long sensors, Object traceTag, Object consumerRecord) {
    // There is no beganIntrospection flag and no finally block, because this method never begins
    // introspection and so has nothing to end.
    TraceTag tag = null;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, KafkaIntrospection.class, "CamelKafkaConsumerBeforeProcess", tag);
      }

      // The null record is checked and logged before the sensor flag, so it is reported even when
      // the sensor is off.
      if (consumerRecord == null) {
        utils.logFailedNullCheck("consumerRecord");
        return null;
      }

      // The flag check and the null-tag check run only after the record has passed its null check.
      if (!utils.checkSensorFlag(sensors)) {
        return null;
      }

      if (tag == null) {
        return null;
      }

      // This is the only delegate call that gets the full sensors word. The tag is passed after
      // the null-tag guard.
      Object retVal =
          originalIntrospection.CamelKafkaConsumerBeforeProcess(sensors, tag, consumerRecord);
      return retVal;

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.CamelKafkaConsumerBeforeProcess", tag, ex);
      utils.rethrowIfNecessary(ex);
      // Both failure and skip paths return null to the caller, so a null result does not reveal
      // which one occurred.
      return null;
    }
  }

  /**
   * With no sensors word, only the context null check, the tag null check and the throwable
   * handling gate the delegate call.
   */
  @IntrospectionCall
  public static void CamelKafkaConsumerAfterProcess(
      Object traceTag, Object contextO, Object exception) {
    TraceTag tag = null;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, KafkaIntrospection.class, "CamelKafkaConsumerAfterProcess", tag);
      }

      // exception may be null; only the context is required.
      if (contextO == null) {
        utils.logFailedNullCheck("contextO");
        return;
      }

      // Checked after the context, so a missing context is logged even when there is no tag.
      if (tag == null) {
        return;
      }

      // The exception argument is forwarded as given, possibly null.
      originalIntrospection.CamelKafkaConsumerAfterProcess(tag, contextO, exception);

    } catch (Throwable ex) {
      utils.logException("KafkaIntrospection.CamelKafkaConsumerAfterProcess", tag, ex);
      // A throwable from the delegate is logged with the tag before rethrowIfNecessary decides
      // whether it escapes.
      utils.rethrowIfNecessary(ex);
    }
  }
}
