/*
 * Reports uses of the DUMMY sink type. ReportSinkUsage asks the tag's sink entry point to admit
 * the serial number, and only then logs the CharSequence and passes the DummyAttackDetector's
 * result to SinkUtil.handleProtoSink. Unlike the command and JNDI sinks, it does no statistics
 * counting. SinkExit passes the serial number to tryToLeave.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderDebugLog;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderState;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.DummyAttackDetector;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.SinkUtil;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;

public final class DummySinkIntrospection {

	/**
	 * Static and replaceable through setDummyAttackDetector; every instance uses whichever
	 * detector is current.
	 */
	private static DummyAttackDetector dummyAttackDetector = new DummyAttackDetector(TaintInfoStore.ACCESSOR);

	public void ReportSinkUsage(TraceTag tag, int serialNo, long methodId, CharSequence dummy) {
		FlawFinderState state = FlawFinderSensor.getState(tag);

		// Detection runs only when the entry point admits this serial number.
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.DUMMY, methodId, dummy);
			// The sink type is passed to the detector explicitly as DUMMY.
			SinkUtil.handleProtoSink(
				dummyAttackDetector.detectAttack(ProtobufEnums.SINK_TYPE.DUMMY, methodId, dummy)
			);
		}
	}

	public void SinkExit(TraceTag tag, int serialNo) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		state.sinkEntryPoint.tryToLeave(serialNo);
	}

	static void setDummyAttackDetector(DummyAttackDetector dummyAttackDetector) {
		DummySinkIntrospection.dummyAttackDetector=dummyAttackDetector;
	}
}
