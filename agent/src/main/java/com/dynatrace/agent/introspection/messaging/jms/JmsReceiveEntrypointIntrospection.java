/*
 * Decides whether a receive entry point should be introspected and forwards enter and exit events,
 * together with the receive state looked up by trace tag, to ReceiveEntrypointUtil.
 * shouldIntrospect accepts a runnable only by the name of its class. Enter is gated by its
 * shouldIntrospect argument, while exit is not gated and always looks up the state and forwards.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;

public final class JmsReceiveEntrypointIntrospection {

	/**
	 * Delegates to {@link ReceiveEntrypointUtil} unless introspection is suppressed.
	 */
	public IntrospectionResult OnReceiveEntryPointEnter(
	        final TraceTag traceTag,
	        final int serialNo,
	        boolean shouldIntrospect) {
	    // Returns OFF before any state lookup, so a suppressed enter leaves the receive state
	    // untouched.
	    if (!shouldIntrospect) {
	        if (DebugFlags.debugJmsReceiveEntrypointIntrospectionJava) {
	            Logger.logDebug("jmsrecvep ", Logger.Padding.ABORT, "supress introspection because shouldIntrospect = false");
	        }
	        return IntrospectionResult.OFF;
	    }
	    final ReceiveEntrypointState state = JmsReceiveEntrypointSensor.getState(traceTag);
	    return ReceiveEntrypointUtil.OnReceiveEntrypointEnter(serialNo, traceTag, JmsReceiveEntrypointSensor.get(), state);
	}

	public void OnReceiveEntryPointExit(final TraceTag traceTag, final int serialNo) {
	    final ReceiveEntrypointState state = JmsReceiveEntrypointSensor.getState(traceTag);
	    ReceiveEntrypointUtil.OnReceiveEntrypointExit(serialNo, JmsReceiveEntrypointSensor.get(), state);
	}

	public boolean shouldIntrospect(Object runnable) {
	    final String runnableName = runnable.getClass().getName();
	    // Substring match on the fully qualified class name, so any class in any package whose
	    // name contains either token qualifies.
	    if ((runnableName.indexOf("TransactionalRunner") > -1) || (runnableName.indexOf("HandlerExecutor") > -1)) {
	        if (DebugFlags.debugJmsReceiveEntrypointIntrospectionJava) {
	            Logger.logDebugF("jmsrecvep ", Logger.Padding.INFO, "shouldIntrospect=true because class=%s", runnableName);
	        }
	        return true;
	    }
	    if (DebugFlags.debugJmsReceiveEntrypointIntrospectionJava) {
	        Logger.logDebugF("jmsrecvep ", Logger.Padding.ABORT, "shouldIntrospect=false, class=%s", runnableName);
	    }
	    return false;
	}
	
}
