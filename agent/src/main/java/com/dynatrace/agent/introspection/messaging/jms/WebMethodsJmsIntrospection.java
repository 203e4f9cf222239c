/*
 * Carries a JMS receive link from the thread that creates a webMethods concurrent execution task
 * to the thread that runs it. WebMethodsConcurrentExecutionTaskInit reads the receive entrypoint
 * link from the sender's trace state and stores it in the task object's field named by
 * DT_TAGGING_FIELDNAME_JMS. WebMethodsConcurrentExecutionTaskRun later reads that same field and
 * starts a subpath with the stored link as its uplink. That field is the only state the two
 * methods share, so Run finds a link only if Init already ran on the same task object. Both
 * methods stop early when debugDisableWebMethodsJmsJava is set.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ReceiveEntryPointTag;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public final class WebMethodsJmsIntrospection {

  /**
   * Looked up by reflection on the task object; a task class without this field makes both methods
   * skip.
   */
  private static final String DT_TAGGING_FIELDNAME_JMS = "dynatraceLink_jms";

  /**
   * Fetched once when the class loads, from the JmsSensor singleton, and shared by every instance.
   */
  private static final ReflectiveInvoker webMethodsJmsInvoker = JmsSensor.get().getReflectiveInvoker();

  public WebMethodsJmsIntrospection() {
  }

  public void WebMethodsConcurrentExecutionTaskInit(final TraceTag tSender, final Object thisValue){
    if(DebugFlags.debugDisableWebMethodsJmsJava){
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebug("jms       ", Logger.Padding.INFO, "WebMethods JMS tagging is not enabled.");
      }
      return;
    }

    // this in introspection is the ConcurrentExecutionTask
    final ReceiveEntryPointTag link = JmsReceiveEntrypointSensor.getState(tSender).getLink();

    if(link == null) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebug("jms       ", Logger.Padding.ABORT, "Found no receive entrypoint link");
      }
      return;
    }

    // The field is resolved on the runtime object, so a missing field shows up as exists() being
    // false rather than as an exception.
    final FieldAccessorInterface<Object> field = webMethodsJmsInvoker.getField(Object.class, thisValue, DT_TAGGING_FIELDNAME_JMS);

    if (!field.exists()) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebugF("jms       ", "  - Skip. Could not find field %s in class %s", DT_TAGGING_FIELDNAME_JMS, thisValue.getClass().getName());
      }
      return;
    }

    if (DebugFlags.debugJMSIntrospectionJava) {
      Logger.logDebugF("jms       ", Logger.Padding.INFO, "Insert link string in field %s:%s", DT_TAGGING_FIELDNAME_JMS, link);
    }
    // Stores the ReceiveEntryPointTag object itself, which Run casts back to ReceiveEntryPointTag.
    field.set(link);
  }

  public IntrospectionResult WebMethodsConcurrentExecutionTaskRun(final TraceTag tReceiver, final int serialNo, final Object taskObj){
    if (DebugFlags.debugDisableWebMethodsJmsJava) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebug("jms       ", Logger.Padding.INFO, "WebMethods JMS tagging is not enabled.");
      }
      return IntrospectionResult.OFF;
    }

    // A subpath already started on this thread is kept and reported as ON, and the task field is
    // not read.
    if (tReceiver.isSubPathStarted()) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebug("jms       ", Logger.Padding.ABORT, "Skip. Already on subpath.");
      }
      return IntrospectionResult.ON;
    }

    final FieldAccessorInterface<Object> field = webMethodsJmsInvoker.getField(Object.class, taskObj, DT_TAGGING_FIELDNAME_JMS);

    if (!field.exists()) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebugF("jms       ", "  - Skip. Could not find field %s in class %s", DT_TAGGING_FIELDNAME_JMS, taskObj.getClass().getName());
      }
      return IntrospectionResult.OFF;
    }

    // Null when Init never stored a link on this task.
    final ReceiveEntryPointTag link = (ReceiveEntryPointTag) field.get();

    if (link == null) {
      if (DebugFlags.debugJMSIntrospectionJava) {
        Logger.logDebug("jms       ", Logger.Padding.ABORT, "Skip. Link field is null.");
      }
      return IntrospectionResult.OFF;
    }

    // The local link is preferred; blob is used only when local is null.
    if(link.local != null) {
      tReceiver.startSubPathWithUplink(JmsSensor.get(), serialNo, link.local);
    } else {
      tReceiver.startSubPathWithUplink(JmsSensor.get(), serialNo, link.blob);
    }
    return IntrospectionResult.ON;
  }

}
