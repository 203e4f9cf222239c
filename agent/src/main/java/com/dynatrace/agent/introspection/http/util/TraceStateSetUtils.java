/*
 * Decides the value written for a "tracestate" header. When W3C header handling is enabled and the
 * call runs inside the W3C trace context propagator's inject step, it merges the first non-empty
 * tracestate already on the request into the new value. Otherwise it returns the new value
 * unchanged.
 */
package com.dynatrace.agent.introspection.http.util;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceStateParser;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.agentcore.AgentCoreSensor;

import java.util.List;

public class TraceStateSetUtils {


	/**
	 * Supplies the tracestate values already present on the outgoing request, or null when there
	 * are none.
	 */
	public interface W3CTraceStateHeaderProvider {
		List<String> getTraceStateHeaders();
	}


	/**
	 * Returns the value the caller should actually set, where headerValue is the proposed new
	 * tracestate.
	 */
	public static String handleTraceStateSet(TraceTag tag, String headerKey, String headerValue, W3CTraceStateHeaderProvider traceStateProvider, Sensor sensor) {
		if (AgentOptions.optionDisableW3CTracingHeadersHandlingJava) {
			return headerValue;
		}

		boolean isTraceState = "tracestate".equalsIgnoreCase(headerKey);
		if (!isTraceState) {
			return headerValue;
		}
		if (sensor.isDebug()) {
			Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "TraceStateSetUtils.handleTraceStateSet entered");
		}

		// Outside the inject step the value passes through untouched.
		if (!AgentCoreSensor.getState(tag).w3CTraceContextPropagatorIsInjecting) {
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "TraceStateSetUtils.handleTraceStateSet aborted because we are not in the w3cTraceContextPropagator inject method");
			}
			return headerValue;
		}


		String existingHeaderValue = null;

		List<String> values = traceStateProvider.getTraceStateHeaders();
		if (values != null) {
			// Only the first non-null, non-empty value is used, so ["", "a=1", "b=2"] picks "a=1".
			for (String value : values) {
				if (value != null && value.length() > 0) {
					existingHeaderValue = value;
					break;
				}
			}
		}

		if (existingHeaderValue == null){
			// ok, no value, return new
			if (sensor.isDebug()) {
				Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.ABORT, "no existing tracestate found, returning new ones");
			}
			return headerValue;
		}


		// Folds the existing entries into the new value.
		final String newTraceState = TraceStateParser.updateTraceState(headerValue, existingHeaderValue, sensor);
		
		if(DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Logger.Padding.SUCCESS, "merging old tracestate " + existingHeaderValue + " into new tracestate " + headerValue+ " resulting in new tracestate " + newTraceState);
		}
		return newTraceState;
	}

}
