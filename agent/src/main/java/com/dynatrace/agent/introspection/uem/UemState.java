package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.states.SensorState;

import java.util.Stack;

/**
 * Per-thread sensor state for UEM capturing. It tracks servlet nesting depth and the injection
 * data that must be reset when the outermost call ends.
 */
public class UemState extends SensorState {

	/**
	 * private int to hold tracking of depth of capturing
	 */
	private int depth = 0;

	/**
	 * @return Current depth of level
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Increment depth of Uem state
	 *
	 * @return The depth before incrementing
	 */
	public int incrementDepth() {
		// Post-increment: it returns the old value, so the outermost call sees 0.
		return depth++;
	}

	/**
	 * Decrement depth of Uem state
	 */
	public void decrementDepth() {
		depth--;
		// When the outermost call ends, the state is cleared, unless the request is async, in
		// which case the state must survive until clearProperties is called explicitly.
		if ((depth == 0) && (!isAsync)) {
			clearProperties();
		} else if (depth < 0) {
			// An unbalanced decrement is logged and clamped to 0, so later calls still count
			// correctly.
			Logger.log(Logger.LogLevel.WARNING, "uem       ", "Servlet recursion depth < 0");
			depth = 0;
		}
	}

	/**
	 * Clear all Uem state properties
	 */
	public void clearProperties() {
		if (UemIntrospectionHelper.isDebug()) Logger.logDebug("uem       ", "UemState.clearProperties");

		if (gzipStreams != null) {
			// Open gzip streams are flushed and closed before being dropped, so buffered output is
			// not lost.
			gzipStreams.flushAndCloseSilently();
			gzipStreams = null;
		}
		uemTraceState = 0;
		depth = 0;
		// A fresh stack is created instead of cleared, because other holders of the old stack keep
		// their own contents.
		javaScriptAgentInjectables = new Stack<JavaScriptAgentInjectable>();
		isAsync = false;
		serverId = Constants.ANY_SERVER_ID;
		requestWrapper = null;
		debuggingState = null;
		uemConfig = null;
	}

	public Stack<JavaScriptAgentInjectable> javaScriptAgentInjectables = new Stack<JavaScriptAgentInjectable>();
	public int uemTraceState = 0;
	public boolean isAsync = false;
	public int serverId = Constants.ANY_SERVER_ID;

	public UemServletRequestWrapperInterface requestWrapper;

	public DebuggingState debuggingState;
	public GzipStreams gzipStreams;
	private UemConfiguration uemConfig;

	/**
	 * if the stream does not exist it will be generated.
	 *
	 * @return The gzipStream
	 */
	public GzipStreams getGzipStreams() {
		if (gzipStreams == null) {
			// Created lazily. clearProperties resets it to null, so the next request gets a new
			// instance.
			gzipStreams = new GzipStreams();
		}
		return gzipStreams;
	}

	/**
	 * Clear the requestWrapper which represents the request and response
	 */
	public void clearRequestResponseWrappers() {
		if (UemIntrospectionHelper.isDebug(null)) Logger.logDebug("uem       ", "UemState.clearRequestResponseWrappers");
		requestWrapper = null;
	}

	/**
	 * Get uemConfig. If needed at first call a uemConfig will be created using the uemConfigManager
	 *
	 * @return The uemConfig
	 */
	public UemConfiguration getUemConfig() {
		if (uemConfig == null) {
			// Cached on first use until clearProperties. Later configuration changes are not seen
			// within the same state lifetime.
			uemConfig = UemConfigurationManager.instance().getUemConfiguration();
			if( UemIntrospectionHelper.isDebug(null) ){
				Logger.logDebugF( "uem       ", "UemState.getUemConfig: %s", uemConfig.toString() );
			}
		}
		return uemConfig;
	}
}
