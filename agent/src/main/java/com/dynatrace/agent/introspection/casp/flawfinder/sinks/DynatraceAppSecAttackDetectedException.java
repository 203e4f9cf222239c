/*
 * Builds the exception thrown for a detected injection attack, with a message derived from the
 * detected sink; a null sink yields a null message.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSink;

public class DynatraceAppSecAttackDetectedException extends RuntimeException {

	private static final long serialVersionUID = 3894794683994759099L;

	private static String createMessage(ProtoSink sink) {
		if (sink == null) {
			return null;
		}
		// The type's string form comes first: a type printing as X gives the message "X Injection
		// Attack".
		return sink.getType() + " Injection Attack";
	}

	public DynatraceAppSecAttackDetectedException(ProtoSink sink) {
		super(createMessage(sink));
	}
}
