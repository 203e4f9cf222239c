/*
 * Reports JNDI sink events in two forms: ReportSinkUsage takes a string name and
 * ReportSinkUsageForName takes a javax.naming.Name. Both count the call in statistics when that
 * option is on. Only if the tag's sink entry point admits the serial number do they log the name
 * and send the detector's result to SinkUtil.handleProtoSink. The string goes to detectAttack and
 * the Name goes to detectAttackFromName. SinkExit passes the serial number to tryToLeave.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderDebugLog;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderState;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.JndiAttackDetector;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.SinkUtil;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;

import javax.naming.Name;

public final class JndiSinkIntrospection {

	/**
	 * Static, shared by both report methods, and replaceable through setJndiAttackDetector.
	 */
	private static JndiAttackDetector jndiAttackDetector = new JndiAttackDetector(TaintInfoStore.ACCESSOR);

	public void ReportSinkUsage(
		TraceTag tag, int serialNo, long methodId, String name
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			// Both report methods count under the same context, so the statistics do not tell
			// string calls from Name calls.
			StatisticsIntrospectionWrapper.CountSink(methodId, "sink(jndi)");
		}
		// The counting above ran whether or not this check admits the serial number.
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.JNDI, methodId, name);
			SinkUtil.handleProtoSink(jndiAttackDetector.detectAttack(ProtobufEnums.SINK_TYPE.JNDI, methodId, name));
		}
	}

	public void ReportSinkUsageForName(
		TraceTag tag, int serialNo, long methodId, Name name
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			StatisticsIntrospectionWrapper.CountSink(methodId, "sink(jndi)");
		}
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.JNDI, methodId, name);
			// A Name is not a String, so it goes to detectAttackFromName; the debug log receives
			// the Name object itself.
			SinkUtil.handleProtoSink(jndiAttackDetector.detectAttackFromName(ProtobufEnums.SINK_TYPE.JNDI, methodId, name));
		}
	}

	/**
	 * Releases the entry point only; it does no counting, logging or detection.
	 */
	public void SinkExit(TraceTag tag, int serialNo) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		state.sinkEntryPoint.tryToLeave(serialNo);
	}

	static void setJndiAttackDetector(JndiAttackDetector jndiAttackDetector) {
		JndiSinkIntrospection.jndiAttackDetector=jndiAttackDetector;
	}
}
