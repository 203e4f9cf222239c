/*
 * Adapts any callback object to LoggingCallback through reflection. The constructor looks up warn
 * and error on the callback interface the object implements, and each call forwards its message
 * through invoke. If the object lacks that interface, both methods stay null and every call does
 * nothing. invoke drops any message logged while a callback is already running on the same thread.
 * It also swallows reflection and callback failures, reporting them only as debug output.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class LoggingCallbackProxy implements LoggingCallback {

	private final Object adkLoggingCallback;
	private final Method warn;
	private final Method error;
	/**
	 * Set only while a callback runs on this thread; used to detect logging from inside the
	 * callback.
	 */
	private final ThreadLocal<Boolean> inErrorCallback = new ThreadLocal<Boolean>();

	public LoggingCallbackProxy(final Object adkLoggingCallback) throws NoSuchMethodException {

		this.adkLoggingCallback = adkLoggingCallback;

		// Methods come from the interface, not the concrete class, so they can be invoked even
		// when the implementing class is not public.
		final Class<?> implInterface = ClassUtils.findImplementedInterface(adkLoggingCallback.getClass(),
				"com.dynatrace.oneagent.sdk.api.LoggingCallback");

		if (implInterface != null) {
			warn = implInterface.getMethod("warn", String.class);
			error = implInterface.getMethod("error", String.class);
		} else {
			warn = null;
			error = null;

			if (DebugFlags.debugOneAgentSdkJava) {
				Logger.logDebug("sdk       ", "- logging via callback failed: " + adkLoggingCallback.getClass().getName()
						+ " doesn't implement com.dynatrace.oneagent.sdk.api.LoggingCallback");
			}
		}
	}

	private void invoke(final Method m, final String message) {
		if (m == null) {
			return;
		}
		// the recursion marker is only cleared by the call that set it
		if (inErrorCallback.get() != null) {
			if (DebugFlags.debugOneAgentSdkJava) {
				Logger.logDebug("sdk       ", "- recursive call to loggingCallback detected (original message was: " + message + ")");
			}
			return;
		}
		try {
			inErrorCallback.set(Boolean.TRUE);
			m.invoke(adkLoggingCallback, message);

		} catch (final IllegalAccessException e) {
			if (DebugFlags.debugOneAgentSdkJava) {
				Logger.logDebug("sdk       ", "- logging via callback failed, IllegalAccessException: " + e.getMessage());
			}
			return;
		} catch (final IllegalArgumentException e) {
			if (DebugFlags.debugOneAgentSdkJava) {
				Logger.logDebug("sdk       ", "- logging via callback failed, IllegalArgumentException: " + e.getMessage());
			}
			return;
		} catch (final InvocationTargetException e) {
			if (DebugFlags.debugOneAgentSdkJava) {
				Logger.logDebug("sdk       ", "- provided callback failed,  " + e.getClass().getName() + ": " + e.getMessage());
			}
			return;
		} finally {
			// Cleared in finally, so the marker is removed even when the callback throws an
			// unchecked error.
			inErrorCallback.remove();
		}
	}

	@Override
	public void warn(final String message) {
		invoke(warn, message);
	}

	@Override
	public void error(final String message) {
		invoke(error, message);
	}

}
