/*
 * Introspection hooks for internal development use. MethodEnter and DoNothing do nothing, and
 * StartPathThenThrowNPE starts a sub-path if none is running and then throws a
 * NullPointerException.
 */
package com.dynatrace.agent.introspection.devinternal;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;

public final class DevInternalIntrospection {

	public void MethodEnter(long methodHashId) {
	}

	public void DoNothing() {
	}

	public IntrospectionResult StartPathThenThrowNPE(TraceTag tag, int serialNo) {
		// An already started sub-path returns ON without throwing. The exception is thrown only
		// right after this call has started the path.
		if (tag.isSubPathStarted()) {
			return IntrospectionResult.ON;
		} else {
			if (!tag.startSubPath(DevInternalSensor.get(), serialNo))
				return IntrospectionResult.OFF;
		}

		throw new NullPointerException();
	}
}
