/*
 * Receives command-execution sink events for a trace tag through five ReportSinkUsage overloads,
 * which differ only in the form the command arrives in: one string or a string array, each with or
 * without an environment array, or a string list. Each overload first counts the call in
 * statistics when that option is on. It then asks the tag's FlawFinderState sink entry point to
 * admit the serial number, and only if it does, logs the sink and passes the detector's result to
 * SinkUtil.handleProtoSink. SinkExit passes a serial number to tryToLeave on that same entry
 * point.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderDebugLog;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderState;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.CmdAttackDetector;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.SinkUtil;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;

import java.util.List;

public final class CmdSinkIntrospection {

	/**
	 * Static, so every instance and every overload shares one detector; it is not final because
	 * setCmdAttackDetector replaces it, and the replacement is used by all later reports.
	 */
	private static CmdAttackDetector cmdAttackDetector = new CmdAttackDetector(TaintInfoStore.ACCESSOR);
	/**
	 * Statistics context for all five overloads, so the counter cannot tell the argument forms
	 * apart by context.
	 */
	private static final String SINK_CMD_CONTEXT = "sink(cmd)";

	public void ReportSinkUsage(
		TraceTag tag, int serialNo, long methodId, String cmd
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		// Counting happens before the entry check, so calls that tryToEnter rejects are still
		// counted.
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			StatisticsIntrospectionWrapper.CountSink(
				methodId, SINK_CMD_CONTEXT
			);
		}
		// Logging and attack detection run only when tryToEnter accepts this serial number;
		// otherwise the call ends here.
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.CMD, methodId, cmd);
			// This form has no environment, so null goes to the detector as the envp argument.
			SinkUtil.handleProtoSink(
				cmdAttackDetector.detectAttack(methodId, cmd, null)
			);
		}
	}

	public void ReportSinkUsage(
		TraceTag tag, int serialNo, long methodId, String cmd, String[] envp
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			StatisticsIntrospectionWrapper.CountSink(
				methodId, SINK_CMD_CONTEXT
			);
		}
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.CMD, methodId, cmd, envp);
			// The caller's envp is forwarded unchanged, including when it is null.
			SinkUtil.handleProtoSink(cmdAttackDetector.detectAttack(methodId, cmd, envp));
		}
	}

	public void ReportSinkUsage(
		TraceTag tag, int serialNo, long methodId, String[] cmdarray
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			StatisticsIntrospectionWrapper.CountSink(
				methodId, SINK_CMD_CONTEXT
			);
		}
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.CMD, methodId, (Object[]) cmdarray);

			// Array form with no environment: the detector gets the whole cmdarray and a null
			// envp.
			SinkUtil.handleProtoSink(
					cmdAttackDetector.detectAttack(methodId, cmdarray, null)
			);
		}
	}

	public void ReportSinkUsage(
			TraceTag tag, int serialNo, long methodId, String[] cmdarray, String[] envp
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			StatisticsIntrospectionWrapper.CountSink(
				methodId, SINK_CMD_CONTEXT
			);
		}
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.CMD, methodId, cmdarray, envp);
			SinkUtil.handleProtoSink(cmdAttackDetector.detectAttack(methodId, cmdarray, envp));
		}
	}

	public void ReportSinkUsage(
			TraceTag tag, int serialNo, long methodId, List<String> cmdlist
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
			StatisticsIntrospectionWrapper.CountSink(
				methodId, SINK_CMD_CONTEXT
			);
		}
		if (state.sinkEntryPoint.tryToEnter(serialNo)) {
			// The list goes to the logger and the detector as one object, with a null environment
			// as in the other forms without envp.
			FlawFinderDebugLog.sink(ProtobufEnums.SINK_TYPE.CMD, methodId, cmdlist);
			SinkUtil.handleProtoSink(
					cmdAttackDetector.detectAttack(methodId, cmdlist, null)
			);
		}
	}

	/**
	 * Only releases the entry point for the serial number; unlike the report methods it does no
	 * counting, logging or detection.
	 */
	public void SinkExit(
		TraceTag tag, int serialNo
	) {
		FlawFinderState state = FlawFinderSensor.getState(tag);
		state.sinkEntryPoint.tryToLeave(serialNo);
	}

	/**
	 * Package-private; replaces the detector for every instance at once, since the field is
	 * static.
	 */
	static void setCmdAttackDetector(CmdAttackDetector cmdAttackDetector) {
		CmdSinkIntrospection.cmdAttackDetector=cmdAttackDetector;
	}
}
