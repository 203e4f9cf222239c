package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.ProtobufEnums;

import java.util.HashSet;
import java.util.Set;

/**
 * Submits support alerts of the Uem module. Each alert is reported only once.
 */
public final class UemSupportAlertHandler {

	/**
	 * Joins the alert type and description into the deduplication key. For example, type CRASH and
	 * description "x" give "CRASH|x".
	 */
	private static final char SEPARATOR = '|';
	private static final String EMPTY = "";

	private static final UemSupportAlertHandler instance = new UemSupportAlertHandler();
	private final Set<String> reportedAlerts = new HashSet<>();

	private UemSupportAlertHandler() {
		
	}

	/**
	 * Call for instrumentation problems
	 * @see com.dynatrace.agent.constants.ProtobufEnums.SUPPORT_ALERT_TYPE#INSTRUMENTATION_PROBLEM
	 * @param description a message about the underlying problem
	 * @param logSeverity a severity level (see {@link Logger#log(int, String, String)}) that triggers reporting to the agent log as well.
	 * Pass 0 to avoid logging to the agent log.
	 * @param debug a debug flag that determines if a message will be written to the Logger as well
	 * @return true, if the alert was registered for submission. false otherwise, i.e. if the respective alert has already been reported.
	 */
	public static boolean reportInstrumentationProblem(String description, int logSeverity, boolean debug) {
		return instance.reportInternal(description, ProtobufEnums.SUPPORT_ALERT_TYPE.INSTRUMENTATION_PROBLEM, logSeverity, debug);
	}

	/**
	 * Call for crashes (i.e. unrecoverable exceptions) within the Uem Module.
	 * @see com.dynatrace.agent.constants.ProtobufEnums.SUPPORT_ALERT_TYPE#CRASH
	 * @param description a message about the underlying problem
	 * @param logSeverity a severity level (see {@link Logger#log(int, String, String)}) that triggers reporting to the agent log as well.
	 * Pass 0 to avoid logging to the agent log.
	 * @param debug a debug flag that determines if a message will be written to the Logger as well
	 * @return true, if the alert was registered for submission. false otherwise, i.e. if the respective alert has already been reported.
	 */
	public static boolean reportCrash(String description, int logSeverity, boolean debug) {
		return instance.reportInternal(description, ProtobufEnums.SUPPORT_ALERT_TYPE.CRASH, logSeverity, debug);
	}

	/**
	 * Call for internal (i.e. recoverable) exceptions within the Uem Module.
	 * @see com.dynatrace.agent.constants.ProtobufEnums.SUPPORT_ALERT_TYPE#INTERNAL
	 * @param description a message about the underlying problem
	 * @param logSeverity a severity level (see {@link Logger#log(int, String, String)}) that triggers reporting to the agent log as well.
	 * Pass 0 to avoid logging to the agent log.
	 * @param debug a debug flag that determines if a message will be written to the Logger as well
	 * @return true, if the alert was registered for submission. false otherwise, i.e. if the respective alert has already been reported.
	 */
	public static boolean reportInternalProblem(String description, int logSeverity, boolean debug) {
		return instance.reportInternal(description, ProtobufEnums.SUPPORT_ALERT_TYPE.INTERNAL, logSeverity, debug);
	}

	/**
	 * Call for uncategorized problems within the Uem Module.
	 * @see com.dynatrace.agent.constants.ProtobufEnums.SUPPORT_ALERT_TYPE#GENERIC
	 * @param state not used
	 * @param description a message about the underlying problem
	 * @param logSeverity a severity level (see {@link Logger#log(int, String, String)}) that triggers reporting to the agent log as well.
	 * Pass 0 to avoid logging to the agent log.
	 * @param debug a debug flag that determines if a message will be written to the Logger as well
	 * @return true, if the alert was registered for submission. false otherwise, i.e. if the respective alert has already been reported.
	 */
	public static boolean reportGenericProblem(UemState state, String description, int logSeverity, boolean debug) {
		return instance.reportInternal(description, ProtobufEnums.SUPPORT_ALERT_TYPE.GENERIC, logSeverity, debug);
	}
	
	private boolean reportInternal(final String description, final ProtobufEnums.SUPPORT_ALERT_TYPE supportAlertType, final int logSeverity, final boolean debug) {
		// A null description is never submitted or recorded.
		if (description == null) {
			return false;
		}
		// The type is part of the key, so the same description can be reported once per alert
		// type.
		String supportAlertKey = supportAlertType.toString() + SEPARATOR + description;
		if (!reportedAlerts.contains(supportAlertKey)) {
			if (debug) {
				Logger.logDebug("uem       ", String.format("reporting support alert '%s'", description));
			}
			Agent.getAlertSubmitter().submitSupportAlert(supportAlertType.getNumericValue(), description, EMPTY);
			// Severity 0 or below skips the agent log, and so does a severity the logger does not
			// accept. The alert is submitted either way.
			if (logSeverity > 0 && Logger.isLoggable(logSeverity)) {
				Logger.log(logSeverity, "uem       ", description);
			}
			// The key is recorded only after submission, so an exception thrown during submission
			// leaves the alert eligible for another attempt.
			reportedAlerts.add(supportAlertKey);
			return true;
		}

		if (debug) {
			Logger.logDebug("uem       ", String.format("support alert '%s' has already been reported", description));
		}
		return false;
	}
}
