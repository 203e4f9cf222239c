/*
 * Agent-side listener that finishes a traced sub-path when the servlet container reports async
 * completion. Timeout and error events only record the event's throwable. onComplete then removes
 * the context from the shared traced set, copies the response status into the attachment, and
 * calls finishAsync with the recorded error state. onStartAsync handles a new async cycle by
 * moving tracking to the new context and adding the same proxy to it again. Under the servlet
 * specification, a listener must be added to the new context to keep receiving events.
 */
package com.dynatrace.agent.introspection.servlet.async;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.agentcore.TechnologyDetectionIntrospection;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.classvalue.ClassValue;

public class ServletSensorAsyncListener implements AsyncListener {

	/**
	 * Set after the first re-registration notice is logged, so that notice appears only once.
	 */
	private static boolean asyncContextListenerReregistrationOnWebLogicLogged = false;

	/**
	 * Not final, because onStartAsync replaces it when the container hands out a different
	 * context.
	 */
	private Object asyncContext;

	private final SubPathReference subPathRef;
	private final AttachmentBuilder attachment;

	/**
	 * Written by onTimeout and onError and read by onComplete. isError is true only when the last
	 * such event carried a throwable.
	 */
	private boolean isError;
	private Throwable throwable;

	/**
	 * Constructor. The PathRef is consumed from now on, it will be finished in this listener.
	 */
	public ServletSensorAsyncListener(final Object asyncContext, final SubPathReference subPathRef, final AttachmentBuilder attachment)
	{
		this.asyncContext = asyncContext;
		this.subPathRef   = subPathRef;
		this.attachment = attachment;
	}

	@Override
	public void onComplete(Object proxy, Object asyncEvent) throws Exception
	{
		Logger.traceMethodCall(ServletSensor.get(), ServletSensorAsyncListener.class, "onComplete");

        // The context comes from the event, not from the field. Removing it from the set succeeds
        // only for a tracked, unfinished context, so onComplete finishes the sub-path at most once
        // per tracked context.
        Object asyncContext = Reflection.getPropertyValue(asyncEvent, "getAsyncContext");

        if (DebugFlags.debugServletIntrospectionJava)
        	Logger.logDebug("servlet   ", Logger.Padding.INFO, "AsyncContext: " + Reflection.getObjectId(asyncContext));

        // Only finish if this async context has been tracked
        boolean removed;
		synchronized (AsyncServletIntrospection.tracedAsyncContexts) {
			removed = AsyncServletIntrospection.tracedAsyncContexts.remove(asyncContext);
		}
        if (!removed) return;

		if (DebugFlags.debugServletIntrospectionJava) {
	   	    Logger.logDebug("servlet   ", Logger.Padding.INFO, "Tag ID " + subPathRef.getTagId());
			if (subPathRef.getLocalPathId() > 0) {
				Logger.logDebug("servlet   ", Logger.Padding.INFO, "Local path ID " + subPathRef.getLocalPathId());
			}
		}

		/*
		 * The response is supplied via AsyncEvent.getSuppliedResponse().
		 */

		if (attachment != null) {
			Object response = null;
			// An IllegalStateException while reading the supplied response only leaves response
			// null, and the status is then not recorded.
			try {
				response = ReflectionFacade.getMethod(asyncEvent.getClass(), "getSuppliedResponse").invoke(asyncEvent);
			} catch (IllegalStateException e) {
				if (DebugFlags.debugServletIntrospectionJava) {
					Logger.logDebug("servlet   ", Logger.Padding.ABORT, "Could not get response from async context of class " + asyncContext.getClass().getName());
				}
			}

			if (attachment != null) {
				if (response != null) {
					// The status is read reflectively, and a null result is skipped. A non-null
					// value is stored as the web request response status in the attachment.
					Integer status = (Integer)Reflection.getPropertyValue(response, "getStatus");
					if (status != null) {
						if (DebugFlags.debugServletIntrospectionJava) {
							Logger.logDebugF("servlet   ", Logger.Padding.SUCCESS, "Captured response status %d from response %s", status, Reflection.getObjectId(response));
						}
						attachment.setInt(AttachmentConstants.WEBREQUEST_RESPONSE_STATUS, status.intValue());
					}
				} else {
					if (DebugFlags.debugServletIntrospectionJava) {
						Logger.logDebug("servlet   ", Logger.Padding.ABORT, "Could not capture response status. Response was null");
					}
				}
			}
		}
		
		// Runs under the sub-path's lock, the same lock markAsync uses. With no prior timeout or
		// error event, isError is false and throwable is null.
		synchronized (subPathRef) {
			subPathRef.finishAsync(isError, throwable);
		}

		if (DebugFlags.debugServletIntrospectionJava)
			Logger.logDebug("servlet   ", Logger.Padding.SUCCESS, "Finished async operation");
	}

	@Override
	public void onTimeout(Object proxy, Object asyncEvent)
	{
		Logger.traceMethodCall(ServletSensor.get(), ServletSensorAsyncListener.class, "onTimeout");
		onTimeoutOrError(asyncEvent);
	}

	@Override
	public void onError(Object proxy, Object asyncEvent)
	{
		Logger.traceMethodCall(ServletSensor.get(), ServletSensorAsyncListener.class, "onError");
		onTimeoutOrError(asyncEvent);
	}

	private void onTimeoutOrError(Object asyncEvent)
	{
		// If the event reports no throwable, isError becomes false, overwriting any earlier error
		// state from a previous event.
		this.throwable = (Throwable) Reflection.getPropertyValue(asyncEvent, "getThrowable");
		this.isError = this.throwable != null;
	}

    /**
     * Resolves the container's AsyncListener interface for a context class, which is needed to
     * pick the one-argument addListener overload.
     */
    private static final ClassValue<Class> asyncListenerClassValue = new AsyncListenerInterfaceClassValue();

	@Override
	public void onStartAsync(Object proxy, Object asyncEvent) throws Exception
	{
		Logger.traceMethodCall(ServletSensor.get(), ServletSensorAsyncListener.class, "onStartAsync");

		// check if AsyncContext has changed --> if yes, we must update everything that references the "current" asyncContext
		Object newAsyncContext = Reflection.getPropertyValue(asyncEvent, "getAsyncContext");
		// Identity comparison, so only a different context object triggers the move. The move is
		// done under the set's lock, so onComplete finds either the old entry or the new one.
		if (newAsyncContext != this.asyncContext) {
			if (DebugFlags.debugServletIntrospectionJava) {
				Logger.logDebug("servlet   ", Logger.Padding.SUCCESS, "AsyncContext has changed. Updating tracedAsyncContexts");
				Logger.logDebug("servlet   ", Logger.Padding.INFO, "Old AsyncContext: " + Reflection.getObjectId(this.asyncContext));
				Logger.logDebug("servlet   ", Logger.Padding.INFO, "New AsyncContext: " + Reflection.getObjectId(newAsyncContext));
			}
			synchronized (AsyncServletIntrospection.tracedAsyncContexts) {
				 AsyncServletIntrospection.tracedAsyncContexts.remove(this.asyncContext);
				 AsyncServletIntrospection.tracedAsyncContexts.add(newAsyncContext);
			}

			this.asyncContext = newAsyncContext;
		}

		Class<?> listenerClass = asyncListenerClassValue.get(newAsyncContext.getClass());

        // Adds the same proxy to the current context through the one-argument addListener, so
        // later events of the new cycle still reach this listener.
        Reflection.invokeMethod(newAsyncContext, "addListener", new Class[]{listenerClass}, new Object[]{proxy});

		// The notice is informational and logged only once, on the first re-registration while
		// TechnologyDetectionIntrospection.wasWebLogicDetected() returns true.
		if (!asyncContextListenerReregistrationOnWebLogicLogged && TechnologyDetectionIntrospection.wasWebLogicDetected())
		{
			Logger.log(Logger.LogLevel.INFO, "servlet   ",
					"instance of " + listenerClass + " has been re-registered on AsyncContextHandler on WebLogic. This might lead to PurePath timeouts."
			);
			asyncContextListenerReregistrationOnWebLogicLogged = true;
		}
	}
}
