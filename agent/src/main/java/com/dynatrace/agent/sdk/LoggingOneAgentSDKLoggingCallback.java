/*
 * Writes SDK error messages, with the throwable when one is given, to the debug log, but only when
 * SDK debugging is on.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

public final class LoggingOneAgentSDKLoggingCallback {

	public void error(final String message, final Throwable t) {
		if (!DebugFlags.debugOneAgentSdkJava) {
			return;
		}
		if (t != null) {
			Logger.logException(Logger.LogLevel.DEBUG, "sdk       ", message, t, true);
		} else {
			Logger.logDebug("sdk       ", message);
		}
	}

}
