/*
 * Carries a tracing link between Kafka records and the agent by reading and writing the fixed
 * "X-dynaTrace" record header through reflective calls, so no Kafka types are needed at compile
 * time. Reading returns the value of the last header with that name. Storing first removes every
 * header of that name and then adds the new one. A separate helper builds a message id from the
 * record's partition and offset.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public class KafkaIntrospectionUtil {
  /**
   * Shared empty result, so readers get an empty array instead of null when no link exists.
   */
  private static final byte[] EMTPY_BYTES = new byte[0];

  private KafkaIntrospectionUtil() {}

  /**
   * Returns the bytes of the last "X-dynaTrace" header. It returns the empty array when the record
   * is null, when headers() returns null, or when no such header exists.
   */
  static byte[] readLinkFromRecord(
      ReflectiveInvoker invoker,
      Object record,
      boolean isDebug,
      String sensorLogPrefix) { // Read data from record
    if (record == null) {
      if (isDebug) {
        Logger.logDebug(
            sensorLogPrefix, Logger.Padding.INFO, "skip read link from record, as record is null");
      }
      return EMTPY_BYTES;
    }

    Object headers = invoker.getMethod(Object.class, record, "headers").invoke();
    if (headers != null) {
      // lastHeader picks the most recently added value if a record carries several headers with
      // this name.
      Object headerForUplink =
          invoker
              .getMethod(Object.class, headers, "lastHeader", String.class)
              .invoke("X-dynaTrace");
      if (headerForUplink != null) {
        byte[] uplink =
            invoker.getMethod(byte[].class, headerForUplink, "value").invoke();
        if (isDebug) {
          Logger.logDebugF(
              sensorLogPrefix,
              Logger.Padding.INFO,
              "successfully read uplink from record %s, %s",
              Reflection.getObjectId(record),
              HexUtil.bytesToHexString(uplink));
        }
        return uplink;
      }
    }
    if (isDebug) {
      Logger.logDebugF(
          sensorLogPrefix,
          Logger.Padding.INFO,
          "cannot read header %s from record %s",
          "X-dynaTrace",
          Reflection.getObjectId(record));
    }
    return EMTPY_BYTES;
  }

  /**
   * Replaces any existing link header with serializedLink. It does nothing, apart from debug
   * logging, when the record, the link or the headers object is null.
   */
  static void storeLinkOnRecord(
      ReflectiveInvoker invoker,
      byte[] serializedLink,
      Object record,
      boolean isDebug,
      String sensorLogPrefix) {
    if (record == null) {
      if (isDebug) {
        Logger.logDebug(
            sensorLogPrefix, Logger.Padding.INFO, "skip store link on record, as record is null");
      }
      return;
    }

    if (serializedLink == null) {
      if (isDebug) {
        Logger.logDebug(
            sensorLogPrefix,
            Logger.Padding.INFO,
            "skip store link on record, as serializedLink is null");
      }
      return;
    }

    Object headers = invoker.getMethod(Object.class, record, "headers").invoke();
    if (headers != null) {
      // remove already stored link if it exists
      invoker
          .getMethod(Object.class, headers, "remove", String.class)
          .invoke("X-dynaTrace");

      // store new link
      invoker
          .getMethod(Object.class, headers, "add", String.class, byte[].class)
          .invoke("X-dynaTrace", serializedLink);
      if (isDebug) {
        Logger.logDebugF(
            sensorLogPrefix,
            Logger.Padding.INFO,
            "stored link %s successfully on record %s",
            HexUtil.bytesToHexString(serializedLink),
            Reflection.getObjectId(record));
      }
    } else if (isDebug) {
      Logger.logDebug(
          sensorLogPrefix,
          Logger.Padding.INFO,
          "skip adding header as either headers are null or not supported");
    }
  }

  /**
   * Builds "partition;offset", so partition 3 at offset 42 gives "3;42". When both are 0 it
   * returns null, so no id is produced for that combination.
   */
  public static String createVendorMessageId(ReflectiveInvoker invoker, Object record) {
    int partition = invoker.getMethod(int.class, record, "partition").invoke();
    long offset = invoker.getMethod(long.class, record, "offset").invoke();

    if ((partition == 0 && offset == 0)) {
      return null;
    }

    return partition + ";" + offset;
  }
}
