/*
 * Carries trace context across threads by writing a LocalLink into a field named LINK_FIELD on
 * each thread or task being handed off, and by starting a subpath from that stored link when the
 * task runs. The capitalized public hooks drop cheap cases such as a null task, no started subpath
 * or no stored link, then hand off to ThreadingIntrospectionWrapper. The do* methods, which take a
 * TraceTag, do the actual tagging. Submit enter opens a link insertion area on the tag before a
 * link is inserted, and SubmitTaskExit closes it. A run either starts a subpath from the uplink
 * or, when a subpath is already running, forces events until the exit hook switches them off.
 * Per-tag ThreadingSensorState holds the block set by DisableTagging* and the subpath chain depth,
 * and every tagging path checks both before touching a task.
 */
package com.dynatrace.agent.introspection.threading;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ThreadNameSanitizer;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@GraalNativeInitializeAtBuildTime
public final class ThreadingIntrospection {
  /**
   * A class can only be tagged if it declares a field with this name.
   */
  private static final String LINK_FIELD = "dynatraceLink";

  /**
   * Resolves a class to its LINK_FIELD Field per class; a null result is treated by getLinkField
   * as "this class cannot be tagged".
   */
  private static final com.dynatrace.agent.util.classvalue.ClassValue<Field> linkFieldValue =
      new FieldClassValue<>(LINK_FIELD);

  /**
   * Returns the object to tag and its link field, or null when tagging is blocked, the chain depth
   * limit is reached, a daemon thread's task is not allowed, or the class lacks the link field.
   */
  private static TaggedTask threadStartEnter(
      ThreadingSensorState state, Thread thread, Runnable runnable) {

    // dont trace while tagging is blocked
    if (state.blocked.isEntered()) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ", Logger.Padding.ABORT, "Thread tagging is currently blocked");
      }
      return null;
    }

    // dont trace when about to reach the maximum depth of subpaths
    if (state.depthOfCreatedSubpathChain >= AgentOptions.optionMaxTaggingDepthThreadingJava) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.ABORT,
            "Thread tagging blocked after reaching subpath depth limit of "
                + AgentOptions.optionMaxTaggingDepthThreadingJava);
      }
      return null;
    }

    // With no Runnable passed in, the link goes on the Thread object itself, which is also a
    // Runnable.
    final Runnable task = (runnable != null) ? runnable : thread;

    // Only daemon threads go through the class-name filter; non-daemon threads skip it.
    if (thread.isDaemon() && !canTagDaemonTask(task)) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.ABORT,
            "Skipping tagging of the thread because it is a daemon thread");
      }
      return null;
    }

    Field field = getLinkField(task);
    if (field == null) {
      return null;
    }
    return new TaggedTask(task, field);
  }

  /**
   * With tagDaemonThreads on, a daemon task is tagged unless its class is blacklisted; with it
   * off, only whitelisted classes are tagged.
   */
  private static boolean canTagDaemonTask(Runnable runnable) {
    ThreadingSensorConfig config = ThreadingSensor.get().getConfig();
    String classname = runnable.getClass().getName();
    return config.tagDaemonThreads
        ? !config.isInBlacklist(classname)
        : config.isInWhitelist(classname);
  }

  /**
   * Applies no filtering: it logs identifiers in debug mode and forwards every call to the
   * wrapper.
   */
  public void ThreadStartEnter(
      long sensors,
      Object tagO,
      Thread thread,
      Runnable runnable /* nullable */) {
    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug(
          "threading ",
          Logger.Padding.INFO,
          "Thread: " + Reflection.getObjectId(thread));
      Logger.logDebug(
          "threading ",
          Logger.Padding.INFO,
          "Thread name: " + ThreadNameSanitizer.getName(thread));
      if (runnable != null) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.INFO,
            "Runnable: " + Reflection.getObjectId(runnable));
      }
    }
    ThreadingIntrospectionWrapper.doThreadStartEnter(sensors, tagO, thread, runnable);
  }

  /**
   * Unlike the submit path, no link insertion area is opened here; the link is inserted for a
   * single target (the batch path passes the batch size instead).
   */
  public void doThreadStartEnter(TraceTag tag, Thread thread, Runnable runnable /* nullable */) {
    ThreadingSensorState state = ThreadingSensor.getState(tag);
    TaggedTask fp = threadStartEnter(state, thread, runnable);
    if (fp == null) {
      return;
    }
    insertAndSaveLink(fp.task, tag, state.depthOfCreatedSubpathChain, fp.nodeCount, fp.linkField);
  }

  public IntrospectionResult SubmitTaskEnter(
      long sensors,
      TraceTag tag,
      int serialNo,
      boolean applyNodeLimit,
      Object task) {
    // A null task yields OFF; outside verbose debug mode, so does a missing tag or a tag whose
    // subpath has not started.
    if (task == null) {
      return IntrospectionResult.OFF;
    }

    if (!DebugFlags.debugThreadingIntrospectionVerboseJava
        && (tag == null || !tag.isSubPathStarted())) {
      return IntrospectionResult.OFF;
    }

    return ThreadingIntrospectionWrapper.doSubmitTaskEnter(
            sensors, tag, serialNo, applyNodeLimit, task)
        ? IntrospectionResult.ON
        : IntrospectionResult.OFF;
  }

  /**
   * Returns false only when no task was selected or the subpath reference has depth 0; past those
   * checks it returns true whether or not the insertion area opened or the link was stored.
   */
  public boolean doSubmitTaskEnter(TraceTag tag, int serialNo, boolean applyNodeLimit, Object task) {
    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug(
          "threading ", Logger.Padding.INFO, "Task: " + Reflection.getObjectId(task));
    }

    ThreadingSensorState state = ThreadingSensor.getState(tag);
    TaggedTask fp = submitTaskEnter(tag, state, applyNodeLimit, task);
    if (fp == null) {
      return false;
    }

    if (tag.subPath.getSubPathRef().getDepth() == 0) {
      return false;
    }

    // The link is only inserted inside an insertion area opened for this serial number;
    // doSubmitTaskExit later closes it via endLinkInsertionArea.
    if (!tag.startLinkInsertionArea(ThreadingSensor.get(), serialNo)) {
      return true;
    }

    if (!insertAndSaveLink(fp.task, tag, state.depthOfCreatedSubpathChain, fp.nodeCount, fp.linkField)) {
      return true;
    }

    return true;
  }

  /**
   * Shared by single submits and work-queue scheduling: runs the blocked and depth checks, applies
   * the fork node limit when isFork is true, unwraps a FutureTask, and returns null when nothing
   * should be tagged.
   */
  private static TaggedTask submitTaskEnter(TraceTag tag, ThreadingSensorState state, boolean isFork, Object task) {
    if (state.blocked.isEntered()) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ", Logger.Padding.ABORT, "Thread tagging is currently blocked");
      }
      return null;
    }

    if (state.depthOfCreatedSubpathChain >= AgentOptions.optionMaxTaggingDepthThreadingJava) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.ABORT,
            "Thread tagging blocked after reaching subpath depth limit of "
                + AgentOptions.optionMaxTaggingDepthThreadingJava);
      }
      return null;
    }

    AtomicInteger nodeCount = null;
    // the node count is shared by the subpath and limits how many tasks of it get tagged
    if (isFork) {
      final SubPathReference subPathRef = tag.subPath.getSubPathRef();
      nodeCount = subPathRef.getNodeCount();
      // The first fork on a subpath creates the counter and stores it on the subpath reference, so
      // later forks there, and subpaths started from their links, all count against the same
      // number.
      if (nodeCount == null) {
        nodeCount = new AtomicInteger(0);
        subPathRef.setNodeCount(nodeCount);
      }

      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.INFO,
            "Initialize nodeCount for node limit thread: "
                + ThreadNameSanitizer.getCurrent()
                + ", count="
                + nodeCount
                + " "
                + Reflection.getObjectId(nodeCount));
      }

      // The counter is incremented before the comparison: with a limit of 100, the 100th fork
      // (count 100) is tagged and the 101st (count 101) is rejected, though the counter stays
      // incremented.
      if (nodeCount.incrementAndGet() > AgentOptions.optionMaxTracedForkJoinTasksJava) {
        if (DebugFlags.debugThreadingIntrospectionJava) {
          Logger.logDebug(
              "threading ",
              Logger.Padding.ABORT,
              "ForkJoinTask tagging blocked after reaching node limit "
                  + AgentOptions.optionMaxTracedForkJoinTasksJava
                  + ", "
                  + Reflection.getObjectId(nodeCount));
        }
        return null;
      }
    }

    Object userTaskToTag = task;
    // For a FutureTask the link goes on the wrapped user task, so the field lookup below runs on
    // the unwrapped object.
    if (userTaskToTag instanceof FutureTask) {
      userTaskToTag = unmarshallFutureTask((FutureTask<?>) task);
    }

    Field field = getLinkField(userTaskToTag);
    if (field == null) {
      return null;
    }
    return new TaggedTask(userTaskToTag, field, nodeCount);
  }

  /**
   * Reads the user's task out of a FutureTask by reflection and falls back to the FutureTask
   * itself when nothing usable is found.
   */
  private static Object unmarshallFutureTask(FutureTask<?> task) {
    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug(
          "threading ",
          Logger.Padding.INFO,
          "thread tagging: unmarshall for futureTask=" + Reflection.getObjectId(task));
    }

    Object result = task;
    ReflectiveInvoker reflectiveInvoker = ThreadingSensor.get().getReflectiveInvoker();
    // The callable is read from the object in a "sync" field when that field exists, otherwise
    // from the FutureTask itself.
    FieldAccessorInterface<Object> fieldAccessorInterface =
        reflectiveInvoker.getField(Object.class, task, "sync");

    Object callableWrapper;
    if (fieldAccessorInterface.exists()) {
      callableWrapper = fieldAccessorInterface.get();
    } else {
      callableWrapper = task;
    }

    // tag the wrapped callable, or the user's task if it is wrapped in a RunnableAdapter
    Object callableTask = reflectiveInvoker.getField(Callable.class, callableWrapper, "callable").get();
    // A value that is not a Callable, including null, leaves the FutureTask as the result.
    if (callableTask instanceof Callable) {
      // A RunnableAdapter wraps a submitted Runnable; its "task" field holds that Runnable, and a
      // null there keeps the FutureTask as the result.
      if (callableTask.getClass().getName().endsWith("Executors$RunnableAdapter")) {
        // now we have the user's task
        Object userTask =
            reflectiveInvoker.getField(Object.class, callableTask, "task").get();
        if (userTask != null) {
          result = userTask;
        }
      } else {
        result = callableTask;
      }
    }

    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug(
          "threading ",
          Logger.Padding.INFO,
          "thread tagging: unmarshelled new task=" + Reflection.getObjectId(result));
    }

    return result;
  }

  /**
   * Returns true only when a link handle was obtained and the field write succeeded; a null field
   * or NO_LINK returns false.
   */
  private static boolean insertAndSaveLink(Object task, TraceTag tag, int subPathDepth, AtomicInteger nodeCount, Field linkField) {
    if (linkField != null) {
      final long localPathHandle =
          tag.insertLocalAsyncLink(ThreadingSensor.get().getSensorId(), 1);
      if (localPathHandle != Links.NO_LINK) {
        // doRunTaskEnter reads the depth and node counter back from this LocalLink to set the new
        // thread's depth and share the fork count.
        LocalLink serializedLink = new LocalLink(localPathHandle, subPathDepth, nodeCount);
        final boolean savedLink = storeLinkOnTargetField(task, linkField, serializedLink);
        if (savedLink) {
          if (DebugFlags.debugThreadingIntrospectionJava) {
            Logger.logDebug(
                "threading ", Logger.Padding.SUCCESS, "Inserted link");
          }
          return true;
        }
      }
    }
    return false;
  }

  /** Called from doSubmitTaskCollectionEnter(). Retrieves the Field for each task which is needed to insert the link later.
   * If Field cannot be retrieved, task is omitted; returns null if none of the tasks has the Field.
   */
  private static List<TaggedTask> submitTaskCollectionEnter(
      ThreadingSensorState state, Collection<?> collectionOfTasks) {
    if (state.blocked.isEntered()) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ", Logger.Padding.ABORT, "Thread tagging is currently blocked");
      }
      return null;
    }

    if (state.depthOfCreatedSubpathChain >= AgentOptions.optionMaxTaggingDepthThreadingJava) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.ABORT,
            "Thread tagging blocked after reaching subpath depth limit of "
                + AgentOptions.optionMaxTaggingDepthThreadingJava);
      }
      return null;
    }

    // Tasks without the link field are dropped: of three tasks where one class lacks the field,
    // two are returned and the link is later counted for two.
    List<TaggedTask> linkFields = new ArrayList<>(collectionOfTasks.size());
    for (Object object : collectionOfTasks) {
      Field field = getLinkField(object);
      if (field != null) {
        linkFields.add(new TaggedTask(object, field));
      }
    }
    if (linkFields.isEmpty()) {
      return null;
    }
    return linkFields;
  }

  /** Called from doSubmitTaskCollectionEnter(), tag the batch of tasks with a link to new subPath
   * Uses the Field (retrieved earlier by submitTaskCollectionEnter()) to insert the link on each task.
   */
  private static void submitTaskInsertLinks(
      ThreadingSensorState state, LocalLink localLink, List<TaggedTask> taggedTasks) {
    // One LocalLink object is written to every task in the batch, so all share one handle and
    // depth; a failed write on a single task is skipped.
    if (localLink != null) {
      for (TaggedTask fp : taggedTasks) {
        storeLinkOnTargetField(fp.task, fp.linkField, localLink);
      }
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug("threading ", Logger.Padding.SUCCESS, "Inserted link");
      }
    }
  }

  /** Like {@link #SubmitTaskEnter} but for a batch of objects instead of a single object. */
  public void SubmitTaskCollectionEnter(
      long sensors,
      TraceTag tag,
      int serialNo,
      /* nullable */ Collection<?> collectionOfTasks) {

    // A null collection is ignored; outside verbose debug mode, so is a missing tag or one without
    // a started subpath.
    if (collectionOfTasks == null) {
      return;
    }

    if (!DebugFlags.debugThreadingIntrospectionVerboseJava
        && (tag == null || !tag.isSubPathStarted())) {
      return;
    }

    ThreadingIntrospectionWrapper.doSubmitTaskCollectionEnter(
        sensors, tag, serialNo, collectionOfTasks);
  }

  /** Called from SubmitTaskCollectionEnter(). Starts Link Insertion Area of selected TraceTag,
   * Tags, with links, all Tasks in the Collection. If Field cannot be retrieved for one task, it is omitted from the Collection.
   */
  public void doSubmitTaskCollectionEnter(
      TraceTag tag, int serialNo, Collection<?> collectionOfTasks) {
    if (DebugFlags.debugThreadingIntrospectionJava) {
      for (Object task : collectionOfTasks) {
        Logger.logDebug(
            "threading ", Logger.Padding.INFO, "Task: " + Reflection.getObjectId(task));
      }
    }

    ThreadingSensorState state = ThreadingSensor.getState(tag);
    List<TaggedTask> tasks = submitTaskCollectionEnter(state, collectionOfTasks);
    if (tasks == null) {
      return;
    }

    if (!tag.startLinkInsertionArea(ThreadingSensor.get(), serialNo)) {
      return;
    }

    // The link count is the number of tasks that have the field, not the size of the collection.
    final long localPathHandle =
        tag.insertLocalAsyncLink(ThreadingSensor.get().getSensorId(), tasks.size());
    if (localPathHandle != Links.NO_LINK) {
      // Batch links carry no node counter, so tasks run from them do not share a fork node limit.
      LocalLink localLink = new LocalLink(localPathHandle, state.depthOfCreatedSubpathChain, null);
      submitTaskInsertLinks(state, localLink, tasks);
    }
  }

  /** Tags both fork/join tasks as a single batch. */
  public void SubmitTwoForkJoinTasksEnter(
      long sensors, TraceTag tag, int serialNo, Object task1, Object task2) {

    if (!DebugFlags.debugThreadingIntrospectionVerboseJava
        && (tag == null || !tag.isSubPathStarted())) {
      return;
    }
    // Both tasks go through the batch path, so they share one link and are not counted against the
    // fork node limit.
    ThreadingIntrospectionWrapper.doSubmitTaskCollectionEnter(
        sensors, tag, serialNo, Arrays.asList(task1, task2));
  }

  public void SubmitForkJoinTasksArrayEnter(
      long sensors,
      TraceTag tag,
      int serialNo,
      /* nullable */ Object[] tasks) {
    if (tasks == null) {
      return;
    }

    if (!DebugFlags.debugThreadingIntrospectionVerboseJava
        && (tag == null || !tag.isSubPathStarted())) {
      return;
    }
    // Arrays.asList wraps the array without copying; null elements are later dropped when
    // getLinkField fails on them.
    ThreadingIntrospectionWrapper.doSubmitTaskCollectionEnter(
        sensors, tag, serialNo, Arrays.asList(tasks));
  }

  /**
   * Only a null check is done on the submitted object; it is not passed on, since the exit only
   * closes the insertion area.
   */
  public void SubmitTaskExit(
      long sensors,
      TraceTag tag,
      int serialNo,
      Object objectToBeTagged) {
    if (objectToBeTagged == null) {
      return;
    }

    if (!DebugFlags.debugThreadingIntrospectionVerboseJava
        && (tag == null || !tag.isSubPathStarted())) {
      return;
    }

    ThreadingIntrospectionWrapper.doSubmitTaskExit(sensors, tag, serialNo);
  }

  public void doSubmitTaskExit(TraceTag tag, int serialNo) {
    ThreadingSensorState state = ThreadingSensor.getState(tag);
    // While tagging is blocked the enter returned before opening an insertion area, so none is
    // closed here.
    if (state.blocked.isEntered()) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ", Logger.Padding.ABORT, "Thread tagging is currently blocked");
      }
      return;
    }
    tag.endLinkInsertionArea(ThreadingSensor.get(), serialNo);
  }

  /**
   * Returns false instead of throwing when the reflective write fails, so the batch loop just
   * moves on to the next task.
   */
  private static boolean storeLinkOnTargetField(
      Object targetObject, Field linkField, LocalLink localLink) {
    try {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug("threading ", Logger.Padding.SUCCESS, "Storing link " + localLink);
      }
      linkField.set(targetObject, localLink);
      return true;
    } catch (Exception e) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logExceptionWithStackTrace(
            Logger.LogLevel.DEBUG, "threading ", "storeLinkOnTargetField", e);
      }
      return false;
    }
  }

  /**
   * Returns null for a class without the link field and also when the lookup throws, including for
   * a null target whose getClass() call fails.
   */
  private static Field getLinkField(Object targetObject) {
    try {
      final Class<?> targetObjectClass = targetObject.getClass();
      final Field linkField = linkFieldValue.get(targetObjectClass);
      if (linkField == null && DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.ABORT,
            "Field " + LINK_FIELD + " could not be found on object of type " + targetObject.getClass().getName());
      }
      return linkField;
    } catch (Exception e) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logExceptionWithStackTrace(
            Logger.LogLevel.DEBUG, "threading ", "getLinkField", e);
      }
      return null;
    }
  }

  /**
   * Starts a subpath from the link that was stored on the task, unless a subpath is already
   * running.
   */
  public IntrospectionResult RunTaskEnter(
      long sensors,
      Object tagObject,
      int serialNo,
      Object runnable,
      /* nullable */ Object storedLink) {
    boolean isLinkNull = storedLink == null;
    // Outside verbose debug mode, a run with no stored link is ignored.
    if (!DebugFlags.debugThreadingIntrospectionVerboseJava && isLinkNull) {
      return IntrospectionResult.OFF;
    }
    return ThreadingIntrospectionWrapper.doRunTaskEnter(
            sensors, tagObject, serialNo, runnable, storedLink)
        ? IntrospectionResult.ON
        : IntrospectionResult.OFF;
  }

  /**
   * Returns true only when a new subpath was started from the stored link; on an already running
   * subpath it switches on forced events, which doRunTaskExitAfterDefault switches off.
   */
  public boolean doRunTaskEnter(TraceTag tag, int serialNo, Object runnable, Object storedLink) {
    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug(
          "threading ", Logger.Padding.INFO, "Task: " + Reflection.getObjectId(runnable));
    }

    if (tag.isSubPathStarted()) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.INFO,
            "We are already on a subpath. beginForceEventsDuringLinkInsertion");
      }
      tag.linkInsertionArea.startForceEventsDuringLinkInsertion(
          ThreadingSensor.get().getSensorId(), serialNo);
      return false;
    }

    final LocalLink uplinkSerializedLink = (LocalLink) storedLink;
    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug("threading ", Logger.Padding.INFO, "Uplink: " + uplinkSerializedLink);
    }

    ThreadingSensorState state = ThreadingSensor.getState(tag);
    // The depth is set one above the creator's before the subpath starts: a link stored at depth 2
    // puts this thread at depth 3, so links it creates carry 3.
    state.depthOfCreatedSubpathChain = uplinkSerializedLink.depthOfCreatedSubpathChain + 1;

    if (!tag.startSubPathWithUplink(ThreadingSensor.get(), serialNo, uplinkSerializedLink)) {
      return false;
    }

    // this is used by the ThreadingSensor and ensures that we do not trace more than a specific
    // number of objects created/triggered by ForkJoin calls AND are part of the same SubPath
    // (equal uplink)
    if (uplinkSerializedLink.nodeCount != null) {
      // must be added to subPathRef, not tag
      tag.subPath.getSubPathRef().setNodeCount(uplinkSerializedLink.nodeCount);

      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.INFO,
            "add nodeCount to subPathRef " + Reflection.getObjectId(uplinkSerializedLink.nodeCount));
      }
    }

    return true;
  }

  /** Resets the subpath depth when the task that started the subpath exits. */
  public void RunTaskExitBeforeDefault(
      Object tagObject, int serialNo, Object runnable, /* nullable */ Object storedLink) {
    if (!DebugFlags.debugThreadingIntrospectionVerboseJava && storedLink == null) {
      return;
    }
    ThreadingIntrospectionWrapper.doRunTaskExitBeforeDefault(tagObject, serialNo, runnable, storedLink);
  }

  public void doRunTaskExitBeforeDefault(TraceTag tag, int serialNo, Object runnable, /* nullable */ Object storedLink) {

    // Only the run whose serial number started the subpath resets the depth; nested runs on that
    // subpath leave it unchanged.
    if (tag.subPath.isSubPathEntryPoint(serialNo)) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug("threading ", Logger.Padding.INFO, "We are subpath entry point --> reset state");
      }

      ThreadingSensorState state = ThreadingSensor.getState(tag);
      state.depthOfCreatedSubpathChain = 0;
    }
  }

  public void RunTaskExitAfterDefault(
      Object tagObject, int serialNo, Object runnable, /* nullable */ Object storedLink) {

    if (!DebugFlags.debugThreadingIntrospectionVerboseJava && storedLink == null) {
      return;
    }

    ThreadingIntrospectionWrapper.doRunTaskExitAfterDefault(tagObject, serialNo, runnable, storedLink);
  }

  public void doRunTaskExitAfterDefault(TraceTag tag, int serialNo, Object runnable, /* nullable */ Object storedLink) {

    // Matches doRunTaskEnter: runs that found a subpath already started switched forced events on,
    // and they, not being entry points, switch them off here.
    if (tag.isSubPathStarted() && !tag.subPath.isSubPathEntryPoint(serialNo)) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug(
            "threading ",
            Logger.Padding.INFO,
            "We are not subpath entry point. endForceEventsDuringLinkInsertion");
      }
      tag.linkInsertionArea.endForceEventsDuringLinkInsertion(
          ThreadingSensor.get().getSensorId(), serialNo);
    }
  }

  public void DisableTaggingEnter(TraceTag tag, int serialNo) {
    ThreadingSensorState state = ThreadingSensor.getState(tag);
    // The block is keyed by serialNo; the boolean result only decides whether to log.
    if (state.blocked.tryToEnter(serialNo)) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug("threading ", Logger.Padding.SUCCESS, "Disabled thread tagging in this thread");
      }
    }
  }

  public void DisableTaggingExit(TraceTag tag, int serialNo) {
    ThreadingSensorState state = ThreadingSensor.getState(tag);
    if (state.blocked.tryToLeave(serialNo)) {
      if (DebugFlags.debugThreadingIntrospectionJava) {
        Logger.logDebug("threading ", Logger.Padding.SUCCESS, "Reenabled thread tagging in this thread");
      }
    }
  }

  public void LogException(Throwable exception) {
    // Unless threading debug output is on, the exception is dropped.
    if (!DebugFlags.debugThreadingIntrospectionJava) {
      return;
    }
    ThreadingSensor.get().logException(Logger.LogLevel.DEBUG, "Caught exception in instrumented code.", exception);
  }

  /**
   * Tags a work-queue task like a single non-fork submit, with no insertion area and no serial
   * number, and returns the same task object on every path so the caller can pass it on unchanged.
   */
  public Object WorkQueueManagerScheduleWorkInsertLink(
      Object task, long sensors, TraceTag tag) {

    if (task == null || !tag.isSubPathStarted()) {
      return task;
    }

    if (DebugFlags.debugThreadingIntrospectionJava) {
      Logger.logDebug(
          "threading ", Logger.Padding.INFO, "Task: " + Reflection.getObjectId(task));
    }

    ThreadingSensorState state = ThreadingSensor.getState(tag);
    TaggedTask fp = submitTaskEnter(tag, state, false, task);
    if (fp == null) {
      return task;
    }

    insertAndSaveLink(fp.task, tag, state.depthOfCreatedSubpathChain, fp.nodeCount, fp.linkField);

    return task;
  }
}
