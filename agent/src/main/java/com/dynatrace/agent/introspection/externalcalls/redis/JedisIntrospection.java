/*
 * Records a Redis call made through a Jedis connection. It reads the host, port and command from
 * the connection by reflection and writes them into an external call attachment on the trace tag's
 * subpath. The entry method returns OFF when the command or the host name is missing; otherwise it
 * builds the attachment and returns ON. Reflection is used throughout, so only the method names,
 * not the client's types, need to be present.
 */
package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.externalcalls.ExternalCallConstants;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public class JedisIntrospection {

  /*
   * "thisValue" is the connection object; host and port are read from it directly
   * or from the object returned by its getHostAndPort() method, if present.
   */
  public IntrospectionResult ConnectionSendCommandEnter(TraceTag tag, int serialNo, Object thisValue, Object command) {

    String method;
    int port;
    String hostname;

    // A null command leaves nothing to name the operation with, so the call is not traced.
    if (command == null) {
      if (DebugFlags.debugRedisIntrospectionJava) {
        Logger.logDebug("redis     ", Logger.Padding.ABORT, "redis: skip as command is null");
      }

      return IntrospectionResult.OFF;
    }

    ReflectiveInvoker reflectiveInvoker = RedisSensor.get().getReflectiveInvoker();
    Object hostAndPortHolder = thisValue;

    // The accessor is checked with exists() before it is invoked, so a connection without
    // getHostAndPort() stays the holder that host and port are read from.
    MethodAccessorInterface<Object> getHostAndPortMethod = reflectiveInvoker.getMethod(Object.class, hostAndPortHolder, "getHostAndPort");
    if (getHostAndPortMethod.exists()) {
      hostAndPortHolder = getHostAndPortMethod.invoke();
      if (DebugFlags.debugRedisIntrospectionJava) {
        Logger.logDebugF("redis     ", Logger.Padding.INFO, "found method 'getHostAndPort()' on '%s' ==> '%s'", Reflection.getObjectId(command),
            Reflection.getObjectId(hostAndPortHolder));
      }
    }

    
    hostname = reflectiveInvoker.invokeGetter(String.class, hostAndPortHolder, "getHost");
    // Without a host name, no attachment is written and the introspection reports OFF.
    if (hostname == null) {
      if (DebugFlags.debugRedisIntrospectionJava) {
        Logger.logDebug("redis     ", Logger.Padding.ABORT, "redis: skip as hostname is null");
      }

      return IntrospectionResult.OFF;
    }

    // The port is read as a primitive int; any exception from these reflective calls is not caught
    // here and reaches the caller.
    port = reflectiveInvoker.invokeGetter(Integer.TYPE, hostAndPortHolder, "getPort").intValue();
    method = getCommandToString(command, reflectiveInvoker);
    createAttachment(tag, serialNo, method, hostname, port);
    return IntrospectionResult.ON;
  }

  private static void createAttachment(TraceTag tag, int serialNo, String method, String hostname, int port) {
    if (DebugFlags.debugRedisIntrospectionJava) {
      Logger.logDebug("redis     ", Logger.Padding.SUCCESS, "Captured method " + method);
      Logger.logDebug("redis     ", Logger.Padding.SUCCESS, "Captured hostname " + hostname);
      Logger.logDebug("redis     ", Logger.Padding.SUCCESS, "Captured port " + port);
    }

    // redis call info attachment: 0 = call type, 1 = method, 2 = hostname, 3 = port
    AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_EXTERNAL_CALL_ID);
    // Fast access is switched off in the finally block, so it ends even when one of the setters
    // throws.
    attachment.enableFastAccess();
    try {
      attachment.setInt(AttachmentConstants.EXTERNALCALL_CALL_TYPE_ID, ExternalCallConstants.EXTERNAL_CALL_TYPE_REDIS);
      attachment.setCachedString(AttachmentConstants.EXTERNALCALL_OPERATION_NAME_ID, method);
      attachment.setInt(AttachmentConstants.EXTERNALCALL_PORTNO_ID, port);
      attachment.setHostname(AttachmentConstants.EXTERNALCALL_HOSTNAME_ID, hostname);
    } finally {
      attachment.disableFastAccess();
    }
  }

  /**
   * Names the operation: if the command has a getCommand() method returning non-null, that
   * object's toString() is used; otherwise the command's own toString() is used.
   */
  private static String getCommandToString(Object command, ReflectiveInvoker reflectiveInvoker) {
    final MethodAccessorInterface<Object> getCommandMethod = reflectiveInvoker.getMethod(Object.class, command, "getCommand");
    if (getCommandMethod.exists()) {
      Object commandObj = getCommandMethod.invoke();
      if (DebugFlags.debugRedisIntrospectionJava) {
        Logger.logDebugF("redis     ", Logger.Padding.INFO, "found method 'getCommand()' on '%s' ==> '%s'", Reflection.getObjectId(command),
            Reflection.getObjectId(commandObj));
      }
      if (commandObj != null) {
        command = commandObj;
      }
    }
    return command.toString();
  }
}
