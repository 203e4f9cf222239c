/*
 * Static entry points that guard the calls into JettyHttpIntrospection. Each method casts the
 * trace tag and logs the call in debug mode. It then runs a chain of checks: sensor flag, non-null
 * tag, sub-path started (not in HttpFieldsPut), link insertion area, and begin introspection. Only
 * then does it delegate. A finally block ends introspection only when it was begun, and thrown
 * errors are logged, possibly rethrown, and turned into a fallback result.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class JettyHttpIntrospectionWrapper {

   /**
    * Throwing here means the class can only be used through its static methods.
    */
   private JettyHttpIntrospectionWrapper() {
      throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
   }

   /**
    * These static fields initialize in textual order, so sensor must come before LOGGING_PREFIX
    * and utils, which both read it.
    */
   private static final Sensor sensor = HttpSensor.get();
   private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
   private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
   private static final JettyHttpIntrospection originalIntrospection = new JettyHttpIntrospection();

   /**
    * Returns the sensor bitmask to carry on with, after handleIntrospectionResult has translated
    * the delegate's ON/OFF result into flags.
    */
   @IntrospectionCall
   public static long HttpClientSendEnter(long sensors, Object traceTag, int serialNo, Object request) {
      TraceTag tag = null;
      boolean beganIntrospection = false;
      try {
         tag = (TraceTag) traceTag;
         if (sensor.isDebug()) {
            Logger.traceMethodCall(sensor, JettyHttpIntrospection.class, "HttpClientSendEnter", tag, serialNo);
         }
         // A null request strips this sensor's flag, while the other failed checks below return
         // the bitmask unchanged.
         if (request == null) {
            utils.logFailedNullCheck("request");
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
         }
         if (!utils.checkSensorFlag(sensors)) {
            return sensors;
         }
         if (tag == null) {
            return sensors;
         }
         if (!utils.checkSubPathStarted(tag)) {
            return sensors;
         }
         if (!utils.checkLinkInsertionArea(tag)) {
            return sensors;
         }
         if (!utils.beginIntrospection(tag)) {
            return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
         }
         // The flag is set only after beginIntrospection succeeded, so the finally block ends
         // exactly what was begun; tag cannot be null there.
         beganIntrospection = true;
         IntrospectionResult retVal = originalIntrospection.HttpClientSendEnter(tag, serialNo, request);
         return utils.handleIntrospectionResult(retVal, sensors, 0, false);

      } catch (Throwable ex) {
         utils.logException("JettyHttpIntrospection.HttpClientSendEnter", tag, ex);
         utils.rethrowIfNecessary(ex);
         // On any caught failure that is not rethrown, the sensor flag is removed and FLAG_ABORTED
         // is OR-ed in.
         return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
      } finally {
         if (beganIntrospection) {
            tag.endIntrospection();
         }
      }
   }

   /**
    * Uses the same guard chain as HttpClientSendEnter, but has no request null check and no result
    * to report.
    */
   @IntrospectionCall
   public static void HttpClientSendInsertLink(long sensors, Object traceTag, Object request, String setHeaderMethodName) {
      TraceTag tag = null;
      boolean beganIntrospection = false;
      try {
         tag = (TraceTag) traceTag;
         if (sensor.isDebug()) {
            Logger.traceMethodCall(sensor, JettyHttpIntrospection.class, "HttpClientSendInsertLink", tag);
         }
         if (!utils.checkSensorFlag(sensors)) {
            return;
         }
         if (tag == null) {
            return;
         }
         if (!utils.checkSubPathStarted(tag)) {
            return;
         }
         if (!utils.checkLinkInsertionArea(tag)) {
            return;
         }

         if (!utils.beginIntrospection(tag)) {
            return;
         }
         beganIntrospection = true;
         originalIntrospection.HttpClientSendInsertLink(tag, request, setHeaderMethodName);

      } catch (Throwable ex) {
         utils.logException("JettyHttpIntrospection.HttpClientSendInsertLink", tag, ex);
         utils.rethrowIfNecessary(ex);
      } finally {
         if (beganIntrospection) {
            tag.endIntrospection();
         }
      }
   }

   /**
    * Returns the header value that should actually be stored. Every early exit and the exception
    * path hand back headerValue unchanged, and unlike the other two methods there is no sub-path
    * check.
    */
   @IntrospectionCall
   public static String HttpFieldsPut(long sensors, Object traceTag, Object httpFields, String headerKey, String headerValue) {
      TraceTag tag = null;
      boolean beganIntrospection = false;
      try {
         tag = (TraceTag) traceTag;
         if (sensor.isDebug()) {
            Logger.traceMethodCall(sensor, JettyHttpIntrospection.class, "HttpFieldsPut", tag);
         }
         if (!utils.checkSensorFlag(sensors)) {
            return headerValue;
         }
         if (tag == null) {
            return headerValue;
         }
         if (!utils.checkLinkInsertionArea(tag)) {
            return headerValue;
         }
         if (!utils.beginIntrospection(tag)) {
            return headerValue;
         }
         beganIntrospection = true;
         String retVal = originalIntrospection.HttpFieldsPut(tag, httpFields, headerKey, headerValue);
         return retVal;

      } catch (Throwable ex) {
         utils.logException("JettyHttpIntrospection.HttpFieldsPut", tag, ex);
         utils.rethrowIfNecessary(ex);
         return headerValue;
      } finally {
         if (beganIntrospection) {
            tag.endIntrospection();
         }
      }
   }

}
