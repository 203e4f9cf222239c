/*
 * Logs a LinkageError caught in instrumented code at debug level through the UEM sensor, only when
 * its debug flag is set.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

public final class UemExceptionIntrospection {

	public void LogLinkageError(LinkageError error) {
		if (DebugFlags.debugUemLinkageErrorJava) {
			UemSensor.get().logException(Logger.LogLevel.DEBUG, "Agent caught exception in instrumented code (will be ignored)", error);
		}
	}
}
