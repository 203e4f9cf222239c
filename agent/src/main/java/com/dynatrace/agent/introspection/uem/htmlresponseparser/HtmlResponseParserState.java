/*
 * Enumerates the decisions an HTML response parser can report after scanning a position, such as
 * continuing, stopping, injecting before or after a tag, or marking a point to inject later, and
 * turns each decision into a log line. The public logInjectionResult picks a message template for
 * each constant and hands it to a private helper. The helper labels the position as a byte or char
 * offset and formats it with the reason held in a ResultHint. It then sends the message to the
 * debug log, the health-check log, or both.
 */
package com.dynatrace.agent.introspection.uem.htmlresponseparser;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

public enum HtmlResponseParserState {
    CONTINUE,
    INJECT_AGENT,
    STOP_ANALYSIS,
    INJECT_AGENT_AFTER,
    INJECT_META_BEFORE_AGENT,
    MARK_INJECT_AGENT,
    MARK_INJECT_AGENT_AFTER,
    MARK_INJECT_META_BEFORE_AGENT,
    INJECT_IF_MARKED,
    INJECT_AGENT_AFTER_OR_AT_MARK,
    DISCARD_MARKER,
    PLAIN_INJECTION, // inject the complete script element, wrapped in '<' and '>'.
    STOP_BUT_INJECT_IF_MARKED;

    /**
     * Does nothing unless health checks or debug logging are enabled, so callers can invoke it on
     * every parse step without building messages.
     */
    public void logInjectionResult(Object source, int pos, ResultHint resultHint, HealthCheckInfo healthCheckInfo) {
        if (healthCheckInfo.isHealthCheckEnabled() || healthCheckInfo.isDebugLogEnabled()) {
            switch (this) {
                case STOP_ANALYSIS:
                    logInjectionResult(source, "Giving up at %s %d without injecting, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case INJECT_AGENT:
                    logInjectionResult(source, "Injecting before %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case INJECT_AGENT_AFTER:
                    logInjectionResult(source, "Injecting after %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case INJECT_META_BEFORE_AGENT:
                    logInjectionResult(source, "Adding </meta> and injecting at %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case MARK_INJECT_AGENT:
                    logInjectionResult(source, "Might inject before %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case MARK_INJECT_AGENT_AFTER:
                    logInjectionResult(source, "Might inject after %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case MARK_INJECT_META_BEFORE_AGENT:
                    logInjectionResult(source, "Might add </meta> and inject at %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                // Both constants report the same message, since each ends scanning and injects at
                // the point noted earlier.
                case INJECT_IF_MARKED:
                case INJECT_AGENT_AFTER_OR_AT_MARK:
                    logInjectionResult(source, "Stopping scanning at %s %d and injecting as noted before, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case DISCARD_MARKER:
                    logInjectionResult(source, "Forgetting at %s %d the injection point noted before, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                case CONTINUE:
                    logInjectionResult(source, "Scanning further at %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
                // Reached by PLAIN_INJECTION and STOP_BUT_INJECT_IF_MARKED, which have no message
                // of their own.
                default:
                    logInjectionResult(source, "Unexpected action at %s %d, reason: %s.", pos, resultHint, healthCheckInfo);
                    break;
            }
        }
    }

    private static void logInjectionResult(Object source, String loggingTemplate, int pos, ResultHint resultHint, HealthCheckInfo healthCheckInfo) {
        // Offsets are called bytes when the source's class name contains "stream" in any letter
        // case, e.g. a class ending in OutputStream, and chars otherwise, e.g. for a Writer.
        String posDescription = source.getClass().getName().toLowerCase().contains("stream") ? "byte" : "char";
        // Templates take the unit word, the offset and the hint text in that order, e.g.
        // "Injecting after byte 120, reason: ...".
        String msg = String.format(loggingTemplate, posDescription, pos, resultHint.hint);
        if (healthCheckInfo.isDebugLogEnabled()) {
            // The debug line is prefixed with the source's object id, or with nothing when that id
            // is null; the health-check log gets the bare message.
            Logger.logDebug("uem inject", StringUtils.nullToEmpty(Reflection.getObjectId(source)) + " " + msg);
        }
        if (healthCheckInfo.isHealthCheckEnabled()) {
            healthCheckInfo.setHealthCheckLog(msg);
        }
    }


}
