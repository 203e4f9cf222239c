/*
 * Hooks for a CQL client: session execute (sync and async), connection write, request handler
 * init, bound statement construction and batch add. They share per-trace state obtained with
 * CqlSensor.getState(tag). Session entry sets insideExecute and creates attachments. A connection
 * write seen during that execute only fills them, while a write outside one creates, fills and
 * clears its own. Enter and exit pair up by serialNo through the state's entry point trackers, and
 * each hook acts only when the tracker accepts. For async execution, the enter hook stores an
 * AsyncApiCallNoLink in the state, and the add-callback hook takes it out and ends it from a
 * listener on the returned future. Bind values are captured only when the config enables it.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallNoLink;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ThrottledExceptionLogger;
import com.dynatrace.agent.util.classvalue.gettersetter.GetterSetterAccess;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

@SuppressWarnings("unused")
public final class CqlIntrospection {

  // cache method hashes
  private static final LazyMethodHash CQL_SESSION_EXECUTE_ASYNC =
      new LazyMethodHash("Session", "executeAsync");
  private static final LazyMethodHash CQL_SESSION_PREPARE_ASYNC =
      new LazyMethodHash("Session", "prepareAsync");

  /**
   * When the tracker refuses this serialNo, nothing is changed and OFF is returned. Otherwise
   * insideExecute tells ConnectionWriteEnter that it runs inside this execute, so it reuses these
   * attachments instead of creating its own.
   */
  public IntrospectionResult SessionEnter(TraceTag tag, int serialNo) {
    CqlState state = CqlSensor.getState(tag);
    if (!state.sessionEntryPointTracker.tryToEnter(serialNo)) {
      return IntrospectionResult.OFF;
    }
    state.insideExecute = true;
    state.createAttachmentsAtMethodEntry(tag.subPath.getSubPathRef(), serialNo);
    return IntrospectionResult.ON;
  }

  public void SessionExecuteCommonExit(TraceTag tag, int serialNo) {
    sessionExit(tag, serialNo);
  }

  /**
   * Copies the array of bind values that came with the query string into the SQL attachment
   * created at entry; it does nothing when capture is off.
   */
  public void SessionExecuteStringBindValuesExit(
      TraceTag tag, int serialNo, Object[] bindValuesArg) {
    if (CqlSensor.get().getConfig().isCaptureBindValues()) {
      CqlState state = CqlSensor.getState(tag);
      CqlBindValuesLogic.fillBindValuesArray(state.getSqlAttachment(), bindValuesArg);
    }
  }

  /**
   * The bind-value getter is looked up on the statement by name, so statements without it are
   * skipped through exists() instead of failing.
   */
  public void SessionExecuteStatementBindValuesExit(
      TraceTag tag, int serialNo, Object statementArg) {
    if (CqlSensor.get().getConfig().isCaptureBindValues()) {
      ReflectiveInvoker invoker = CqlSensor.get().getReflectiveInvoker();
      CqlState state = CqlSensor.getState(tag);

      MethodAccessorInterface<Object> getBindValues =
          invoker.getMethod(Object.class, statementArg, "dynatraceGetBindValues");
      if (getBindValues.exists()) {
        CqlBindValuesLogic.fillBindValues(state.getSqlAttachment(), getBindValues.invoke());
      }
    }
  }

  /**
   * A null tag returns early because exits can arrive without one. State is cleared only when the
   * tracker accepts the leave for this serialNo, which resets insideExecute and drops the
   * attachments.
   */
  private void sessionExit(TraceTag tag, int serialNo) {
    if (tag == null) {
      return;
    }
    CqlState state = CqlSensor.getState(tag);
    if (!state.sessionEntryPointTracker.tryToLeave(serialNo)) {
      return;
    }
    state.insideExecute = false;
    state.clear();
  }

  /**
   * Each call overwrites the stored statement; nothing in this method clears it.
   */
  public void RequestHandlerInitEnter(TraceTag tag, Object statement) {
    // remember the statement currently being handled
    CqlState state = CqlSensor.getState(tag);
    state.currentStatement = statement;
    if (DebugFlags.debugCqlIntrospectionJava) {
      Logger.logDebug("cql       ", " set current stmt : " + statement);
    }
  }

  /**
   * Inside an execute, the attachments already exist from SessionEnter, so they are only filled
   * and OFF is returned. Outside one, this method creates, fills and clears them itself, so
   * nothing stays behind for later calls on the same state.
   */
  public IntrospectionResult ConnectionWriteEnter(
      TraceTag tag, int serialNo, Object connection, Object responseCallback) {
    CqlState state = CqlSensor.getState(tag);
    if (!state.connectionEntryPointTracker.tryToEnter(serialNo)) {
      return IntrospectionResult.OFF;
    }

    if (state.insideExecute) {
      // means we are calling this ConnectionWrite from the Session#execute()
      state.fillAttachments(connection, responseCallback);
      return IntrospectionResult.OFF;
    } else {
      // Connection#write without Session#execute
      state.createAttachmentsAtMethodEntry(tag.subPath.getSubPathRef(), serialNo);
      state.fillAttachments(connection, responseCallback);
      state.clear();
      return IntrospectionResult.ON;
    }
  }

  public void ConnectionWriteExit(TraceTag tag, int serialNo) {
    if (tag == null) {
      return;
    }
    CqlState state = CqlSensor.getState(tag);
    // The result of tryToLeave is ignored because enter has already cleared any state it created.
    state.connectionEntryPointTracker.tryToLeave(serialNo);
  }

  /**
   * Static, so throttling is shared across all calls of LogException.
   */
  private static final ThrottledExceptionLogger exceptionLogger =
      new ThrottledExceptionLogger(CqlSensor.get(), 10);

  public void LogException(Throwable thrown, String context) {
    exceptionLogger.logException(thrown, context);
  }

  /**
   * Gives each new bound statement a fresh bind-values holder in its field, but only when capture
   * is on; otherwise the field is left untouched.
   */
  public void BoundStatementInitEnter(Object boundStatementThis, Object preparedStatementArg) {
    if (CqlSensor.get().getConfig().isCaptureBindValues()) {
      Object bindValues = CqlBindValuesLogic.newBindValues();
      GetterSetterAccess.setFieldValue(
          ClassValues.BoundStatement.BIND_VALUES, boundStatementThis, bindValues);
    }
  }

  public IntrospectionResult BatchStatementAddEnter(
      TraceTag tag, int serialNo, Object thisBatchStatement, Object statementArg) {
    ReflectiveInvoker invoker = CqlSensor.get().getReflectiveInvoker();

    // identify first statement
    Object firstStatement =
        GetterSetterAccess.getFieldValue(
            ClassValues.BatchStatement.FIRST_STATEMENT, thisBatchStatement);
    if (firstStatement == null) {
      String queryString = CqlReflection.getQueryOfStatement(invoker, statementArg);
      GetterSetterAccess.setFieldValue(
          ClassValues.BatchStatement.FIRST_STATEMENT, thisBatchStatement, queryString);
    }

    if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
      return IntrospectionResult.OFF;
    }

    // batchAdd supplies the attachment for this added statement, its bind values are filled in,
    // and the state is cleared so the next add starts fresh.
    CqlState state = CqlSensor.getState(tag);
    AttachmentBuilder sqlAttachment =
        state.batchAdd(tag, serialNo, thisBatchStatement, statementArg);
    MethodAccessorInterface<Object> getBindValues =
        invoker.getMethod(Object.class, statementArg, "dynatraceGetBindValues");
    if (getBindValues.exists()) {
      CqlBindValuesLogic.fillBindValues(sqlAttachment, getBindValues.invoke());
    }
    state.clear();
    return IntrospectionResult.ON;
  }

  /**
   * Works like SessionEnter but opens an async API node. Attachments are keyed by the node's
   * synthetic path and serial number instead of the tag's sub path, so results can be linked when
   * the future completes.
   */
  public IntrospectionResult SessionExecuteAsyncCommonEnter(
      TraceTag tag, int serialNo, boolean isPrepareCall) {
    CqlState state = CqlSensor.getState(tag);
    if (!state.sessionEntryPointTracker.tryToEnter(serialNo)) {
      return IntrospectionResult.OFF;
    }
    state.insideExecute = true;

    if (DebugFlags.debugCqlIntrospectionJava) {
      Logger.logDebugF(
          "cql       ", " create async api node and attachments for serialNo=%d", serialNo);
    }

    AsyncApiCallNoLink apiCall =
        new AsyncApiCallNoLink(
            CqlSensor.get(),
            isPrepareCall ? CQL_SESSION_PREPARE_ASYNC.get() : CQL_SESSION_EXECUTE_ASYNC.get());
    boolean success = apiCall.prepare(tag);
    // If the node cannot be prepared, OFF is returned and no attachments are created.
    if (!success) {
      return IntrospectionResult.OFF;
    }

    state.createAttachmentsAtMethodEntry(apiCall.getSyntheticPath(), apiCall.getSerialNo());

    apiCall.start();
    // Kept here so SessionExecuteAsyncAddCallback can end this call once the future is done.
    state.asyncExecuteCall = apiCall;
    return IntrospectionResult.ON;
  }

  public void SessionExecuteAsyncCommonExit(TraceTag tag, int serialNo) {
    sessionExit(tag, serialNo);
  }

  public void SessionExecuteAsyncAddCallback(TraceTag tag, int serialNo, Object listenableFuture) {
    CqlState state = CqlSensor.getState(tag);
    AsyncApiCall apiCall = state.asyncExecuteCall;
    if (apiCall == null) {
      if (DebugFlags.debugCqlIntrospectionJava) {
        Logger.logDebug("cql       ", " skip, as asyncApiCall is null");
      }
      return;
    }

    // Cleared before any other step, so a second registration against the same state finds null
    // and returns at the check above.
    state.asyncExecuteCall = null;

    // Any non-Future result, including null, ends the call at once with a null exception.
    if (!(listenableFuture instanceof Future)) {
      // end the apiCall with an exception if no future was returned
      apiCall.exception(null);
      if (DebugFlags.debugCqlIntrospectionJava) {
        Logger.logDebug("cql       ", " will end asyncApiCall with exception, as future is null");
      }
      return;
    }

    if (DebugFlags.debugCqlIntrospectionJava) {
      Logger.logDebugF(
          "cql       ", " attach listener to %s", Reflection.getObjectId(listenableFuture));
    }

    // need to link the resultSets Future object with a callback
    Executor direct = CqlCallbackDirectExecutor.instance();
    Runnable apiCallbackHandler =
        new Runnable() {
          public void run() {
            Future<?> result = (Future<?>) listenableFuture;

            if (DebugFlags.debugCqlIntrospectionJava) {
              Logger.logDebugF(
                  "cql       ",
                  " listenableFuture#on %s %b",
                  Reflection.getObjectId(result),
                  result.isDone());
            }

            // The call is ended only when the future reports done at the time the listener runs.
            if (result.isDone() && apiCall != null) {
              apiCall.end();
            }
          }
        };

    ReflectiveInvoker reflectiveInvoker = CqlSensor.get().getReflectiveInvoker();
    // addListener is found reflectively by name and by its (Runnable, Executor) signature, so the
    // future's concrete type does not need to be known at compile time.
    reflectiveInvoker
        .getVoidMethod(listenableFuture, "addListener", Runnable.class, Executor.class)
        .invoke(apiCallbackHandler, direct);
  }
}
