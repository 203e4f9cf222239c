/*
 * Routes gRPC server, client, future and stream-observer hook calls to one shared
 * GRPCIntrospection delegate. All state sits in four static fields built from the GRPCSensor
 * singleton at class initialization. Each entry point casts the tag and optionally traces the
 * call. It then passes the sensor-flag, null-tag, link-insertion-area and begin-introspection
 * gates in that order; ClientCallStartExitOrException skips only the first. Void methods just
 * delegate, the four long-returning ones turn the delegate's IntrospectionResult into the next
 * flag word, and MetadataPut returns the value to store. Any Throwable is logged under a
 * "GRPCIntrospection."-prefixed name and handed to rethrowIfNecessary before the method returns
 * its failure value.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Static entry points for the gRPC sensor; each one runs the same gate sequence before delegating
 * to the GRPCIntrospection instance and ends the introspection in finally only if it was begun.
 */
public final class GRPCIntrospectionWrapper {

  /**
   * LOGGING_PREFIX and utils are both built from sensor, so sensor is declared first. All three
   * are fixed once during class initialization and read by every entry point without further
   * setup.
   */
  private static final Sensor sensor = GRPCSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  /**
   * Every gate check, result fold and exception log below goes through this one helper, which is
   * constructed with the sensor and its logging prefix.
   */
  private static final IntrospectionUtils utils =
      new IntrospectionUtils(sensor, LOGGING_PREFIX);

  /**
   * One shared instance serves every call, so whatever it does must tolerate concurrent use from
   * many threads.
   */
  private static final GRPCIntrospection originalIntrospection =
      new GRPCIntrospection();

  private GRPCIntrospectionWrapper() {

    // Throwing here keeps the class purely static; any reflective instantiation fails loudly.
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  /**
   * The delegate receives only serverCall and metadata. The tag is used here for gating and for
   * ending the introspection, but it is not passed on.
   */
  @IntrospectionCall
  public static void ServerStartCall(
      final long sensors, final Object traceTag, final Object serverCall, final Object metadata) {

    // Declared outside the try so the catch can log with whatever tag was cast, including null.
    TraceTag tag = null;

    // Set only after beginIntrospection succeeds, so endIntrospection is never called for an
    // introspection that did not start.
    boolean beganIntrospection = false;

    try {

      // A wrong type here throws ClassCastException, which the catch logs with a null tag.
      tag = (TraceTag) traceTag;

      // The trace runs before any gate. With debug on, a call is traced even when the gates then
      // skip it or its tag is null.
      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ServerStartCall", tag);
      }

      // The sensor flag is checked before the tag, so a call without this sensor's flag returns
      // even when a tag is present.
      if (!utils.checkSensorFlag(sensors)) {

        return;
      }

      // A null traceTag casts without error, so a missing tag reaches this check rather than the
      // catch. The method returns with beganIntrospection still false, and finally does nothing.
      if (tag == null) {

        return;
      }

      // Unlike checkSensorFlag, which sees only the flag word, this check takes the tag itself. A
      // false result returns before anything is begun.
      if (!utils.checkLinkInsertionArea(tag)) {

        return;
      }

      // When this fails the call is skipped entirely and nothing is ended in finally.
      if (!utils.beginIntrospection(tag)) {

        return;
      }

      // This is set immediately after begin succeeds. A throwable from the delegate call below
      // then still reaches finally with the flag true, so the introspection is ended.
      beganIntrospection = true;

      originalIntrospection.ServerStartCall(serverCall, metadata);

    } catch (final Throwable ex) {

      // The logged name is the delegate method's qualified name rather than this wrapper's, so log
      // lines point at GRPCIntrospection for every entry point.
      utils.logException("GRPCIntrospection.ServerStartCall", tag, ex);

      // Any throwable not rethrown is swallowed, so instrumentation failures do not reach the
      // instrumented gRPC code.
      utils.rethrowIfNecessary(ex);

    } finally {

      // tag is non-null here because beganIntrospection is only set after the null check.
      if (beganIntrospection) {

        // finally runs after normal returns, after early returns inside the try, and after
        // rethrowIfNecessary throws. A begun introspection is therefore ended once per call
        // whichever way the method exits.
        tag.endIntrospection();
      }
    }
  }

  /**
   * Returns the flag word the caller uses from here on; every early exit before beginIntrospection
   * returns sensors unchanged.
   */
  @IntrospectionCall
  public static long ServerInvokeEnter(
      final long sensors,
      final Object traceTag,
      final int serialNo,
      final Object serverCall) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        // Entry points that receive a serialNo add it to the debug trace; the others trace only
        // the tag.
        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ServerInvokeEnter", tag, serialNo);
      }

      if (!utils.checkSensorFlag(sensors)) {

        // Returning sensors untouched leaves this sensor's flag as the caller passed it. Only the
        // begin-failure and exception paths change the word before handing it back.
        return sensors;
      }

      if (tag == null) {

        return sensors;
      }

      if (!utils.checkLinkInsertionArea(tag)) {

        return sensors;
      }

      // Unlike the void entry points, a failed begin also strips this sensor's flag from the
      // returned value.
      if (!utils.beginIntrospection(tag)) {

        // do not let children inherit the flags
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }

      beganIntrospection = true;

      // This delegate receives the tag and serialNo, which the void server hooks never pass on.
      final IntrospectionResult retVal =
          originalIntrospection.ServerInvokeEnter(tag, serialNo, serverCall);

      // The result is folded into sensors with 0L and false as the extra arguments, the same as in
      // every other long-returning entry point.
      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

      // Whatever removeFlags yields, the catch return ORs FLAG_ABORTED into it. That bit is
      // therefore set in the returned word on this path even when the incoming sensors had it
      // clear. If rethrowIfNecessary throws instead, no word is returned at all.
      utils.logException("GRPCIntrospection.ServerInvokeEnter", tag, ex);

      // If rethrowIfNecessary returns normally, the catch falls through to return a flag word
      // rather than propagating.
      utils.rethrowIfNecessary(ex);

      // if an exception was thrown, then make sure flags are not inherited
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;

    } finally {

      if (beganIntrospection) {

        // A return expression inside the try is fully evaluated before this finally runs.
        // handleIntrospectionResult is therefore called before endIntrospection.
        tag.endIntrospection();
      }
    }
  }

  /**
   * The throwable parameter is application data forwarded to the delegate together with
   * serverCall. It is separate from ex in the catch, which covers failures raised by the gates or
   * the delegate.
   */
  @IntrospectionCall
  public static void ServerInvokeException(
      final long sensors,
      final Object traceTag,
      final Object serverCall,
      final Throwable throwable) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ServerInvokeException", tag);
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

      // No tag reaches the delegate here, so anything it records must come from serverCall and
      // throwable alone.
      originalIntrospection.ServerInvokeException(serverCall, throwable);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ServerInvokeException", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * This hook forwards only serverCall to the delegate. The tag serves purely for the gates and
   * the final endIntrospection.
   */
  @IntrospectionCall
  public static void ServerCallSendHeaders(
      final long sensors, final Object traceTag, final Object serverCall) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ServerCallSendHeaders", tag);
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

      originalIntrospection.ServerCallSendHeaders(serverCall);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ServerCallSendHeaders", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * The delegate receives serverCall and status without the tag, in the same gate-then-delegate
   * form as the other void server hooks.
   */
  @IntrospectionCall
  public static void ServerCallClose(
      final long sensors,
      final Object traceTag,
      final Object serverCall,
      final Object status) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ServerCallClose", tag);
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

      originalIntrospection.ServerCallClose(serverCall, status);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ServerCallClose", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * This method takes a serialNo like the long-returning hooks but returns nothing. The delegate
   * gets the tag, serialNo, channel, clientCall and methodDescriptor, and no flag word flows back
   * to the caller.
   */
  @IntrospectionCall
  public static void ClientCallNew(
      final long sensors,
      final Object traceTag,
      final int serialNo,
      final Object channel,
      final Object clientCall,
      final Object methodDescriptor) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientCallNew", tag, serialNo);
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

      originalIntrospection.ClientCallNew(tag, serialNo, channel, clientCall, methodDescriptor);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientCallNew", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * Follows the same flag-returning pattern as ServerInvokeEnter.
   */
  @IntrospectionCall
  public static long ClientCallStartEnter(
      final long sensors,
      final Object traceTag,
      final int serialNo,
      final Object clientCall,
      final Object listener,
      final Object metadata) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientCallStartEnter", tag, serialNo);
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

      // A refused begin strips this sensor's flag but does not add FLAG_ABORTED; only the catch
      // path below adds that bit.
      if (!utils.beginIntrospection(tag)) {

        // do not let children inherit the flags
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }

      beganIntrospection = true;

      // The listener and metadata of the starting client call go to the delegate together with the
      // tag and serialNo.
      final IntrospectionResult retVal =
          originalIntrospection.ClientCallStartEnter(tag, serialNo, clientCall, listener, metadata);

      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientCallStartEnter", tag, ex);

      utils.rethrowIfNecessary(ex);

      // if an exception was thrown, then make sure flags are not inherited
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * The only entry point without checkSensorFlag; sensors is passed through to the delegate
   * instead of gating the call.
   */
  @IntrospectionCall
  public static void ClientCallStartExitOrException(
      final long sensors, final Object traceTag, final int serialNo) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientCallStartExitOrException", tag, serialNo);
      }

      // With no sensor-flag gate, a call whose sensors word lacks this sensor's flag still reaches
      // the delegate whenever the tag is non-null and passes the remaining two checks.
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

      // The raw sensors word goes to the delegate unchanged.
      originalIntrospection.ClientCallStartExitOrException(sensors, tag, serialNo);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientCallStartExitOrException", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * Both clientCall and the cancellation throwable are forwarded without the tag; the tag only
   * drives the gates and endIntrospection.
   */
  @IntrospectionCall
  public static void ClientCancel(
      final long sensors,
      final Object traceTag,
      final Object clientCall,
      final Throwable throwable) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientCancel", tag);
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

      originalIntrospection.ClientCancel(clientCall, throwable);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientCancel", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * Only the listener is forwarded, so the delegate works from the listener object alone.
   */
  @IntrospectionCall
  public static void ClientReceivesHeaderOrClose(
      final long sensors, final Object traceTag, final Object listener) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientReceivesHeaderOrClose", tag);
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

      originalIntrospection.ClientReceivesHeaderOrClose(listener);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientReceivesHeaderOrClose", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * Every path that skips or fails returns the original value, so the put receives the caller's
   * value unless the delegate supplies another.
   */
  @IntrospectionCall
  public static Object MetadataPut(
      final long sensors,
      final Object traceTag,
      final Object metadata,
      final Object key,
      final Object value) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "MetadataPut", tag);
      }

      if (!utils.checkSensorFlag(sensors)) {

        return value;
      }

      // A null tag takes the same exit as every other skip path and hands back the caller's value
      // unchanged.
      if (tag == null) {

        return value;
      }

      if (!utils.checkLinkInsertionArea(tag)) {

        return value;
      }

      if (!utils.beginIntrospection(tag)) {

        return value;
      }

      beganIntrospection = true;

      // The delegate's return value replaces value, and it may be a different object.
      final Object retVal = originalIntrospection.MetadataPut(tag, metadata, key, value);

      // No null check sits between the delegate and this return. If the delegate returns null,
      // null is returned and the caller's value is not substituted.
      return retVal;

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.MetadataPut", tag, ex);

      utils.rethrowIfNecessary(ex);

      // On a swallowed exception the put still gets the untouched caller value.
      return value;

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * The delegate gets clientCall and listenableFuture without the tag. Any link between them is
   * left to the delegate.
   */
  @IntrospectionCall
  public static void ClientCallsFutureUnaryCallExit(
      final long sensors,
      final Object traceTag,
      final Object clientCall,
      final Object listenableFuture) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientCallsFutureUnaryCallExit", tag);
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

      originalIntrospection.ClientCallsFutureUnaryCallExit(clientCall, listenableFuture);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientCallsFutureUnaryCallExit", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * The listenableFuture and futureCallback pair is forwarded without the tag, in the same gated
   * form as the other void hooks.
   */
  @IntrospectionCall
  public static void FuturesAddCallback(
      final long sensors,
      final Object traceTag,
      final Object listenableFuture,
      final Object futureCallback) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "FuturesAddCallback", tag);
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

      originalIntrospection.FuturesAddCallback(listenableFuture, futureCallback);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.FuturesAddCallback", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * Follows the same flag-returning pattern as ServerInvokeEnter.
   */
  @IntrospectionCall
  public static long FutureCallbackOnSuccessOnFailure(
      final long sensors,
      final Object traceTag,
      final int serialNo,
      final Object callback) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "FutureCallbackOnSuccessOnFailure", tag, serialNo);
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

      // The exits differ in what they return. Gate failures above return sensors as passed. A
      // refused begin clears this sensor's flag without FLAG_ABORTED. An exception clears it and
      // adds FLAG_ABORTED.
      if (!utils.beginIntrospection(tag)) {

        // do not let children inherit the flags
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }

      beganIntrospection = true;

      // The callback object and serialNo go to the delegate with the tag. Its IntrospectionResult
      // is folded into the flag word on the next step.
      final IntrospectionResult retVal =
          originalIntrospection.FutureCallbackOnSuccessOnFailure(tag, serialNo, callback);

      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.FutureCallbackOnSuccessOnFailure", tag, ex);

      utils.rethrowIfNecessary(ex);

      // if an exception was thrown, then make sure flags are not inherited
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * clientCall and streamObserver are forwarded without the tag or a serialNo, and nothing is
   * returned to the caller.
   */
  @IntrospectionCall
  public static void ClientCallsAsyncRequestCall(
      final long sensors,
      final Object traceTag,
      final Object clientCall,
      final Object streamObserver) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "ClientCallsAsyncRequestCall", tag);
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

      originalIntrospection.ClientCallsAsyncRequestCall(clientCall, streamObserver);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.ClientCallsAsyncRequestCall", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * The response and request observers are forwarded as a pair; the tag is used only for gating
   * and ending.
   */
  @IntrospectionCall
  public static void StreamingRequestMethodInvokeExit(
      final long sensors,
      final Object traceTag,
      final Object responseObserver,
      final Object requestObserver) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "StreamingRequestMethodInvokeExit", tag);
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

      originalIntrospection.StreamingRequestMethodInvokeExit(responseObserver, requestObserver);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.StreamingRequestMethodInvokeExit", tag, ex);

      utils.rethrowIfNecessary(ex);

    } finally {

      if (beganIntrospection) {

        tag.endIntrospection();
      }
    }
  }

  /**
   * Follows the same flag-returning pattern as ServerInvokeEnter.
   */
  @IntrospectionCall
  public static long StreamObserverOnNextOnCompletedOnError(
      final long sensors,
      final Object traceTag,
      final int serialNo,
      final Object streamObserver) {

    TraceTag tag = null;

    boolean beganIntrospection = false;

    try {

      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {

        Logger.traceMethodCall(sensor, GRPCIntrospection.class, "StreamObserverOnNextOnCompletedOnError", tag, serialNo);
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

      // As in the other long-returning hooks, a refused begin returns a word without this sensor's
      // flag. That flag word is what the caller uses from here on.
      if (!utils.beginIntrospection(tag)) {

        // do not let children inherit the flags
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }

      beganIntrospection = true;

      final IntrospectionResult retVal =
          originalIntrospection.StreamObserverOnNextOnCompletedOnError(tag, serialNo, streamObserver);

      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

    } catch (final Throwable ex) {

      utils.logException("GRPCIntrospection.StreamObserverOnNextOnCompletedOnError", tag, ex);

      utils.rethrowIfNecessary(ex);

      // if an exception was thrown, then make sure flags are not inherited
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;

    } finally {

      if (beganIntrospection) {

        // The introspection is ended here for every exit taken after begin succeeded, including
        // the flag word returned from the catch.
        tag.endIntrospection();
      }
    }
  }
}
