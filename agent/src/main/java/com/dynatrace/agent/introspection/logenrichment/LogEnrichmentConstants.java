/*
 * Shared string and character constants for log enrichment: MDC key names, the literal pieces of
 * the unstructured block that JBossLogManagerPatterns assembles, conversion pattern pieces, and
 * names of fields looked up reflectively on instrumented objects.
 */
package com.dynatrace.agent.introspection.logenrichment;

public interface LogEnrichmentConstants {
    String LOG_ENRICHMENT_DATA_FIELD_NAME = "dynatraceLogEnrichmentData";
    String DT_SPAN_ID_KEY = "dt.span_id";
    String DT_TRACE_ID_KEY = "dt.trace_id";
    String DT_SAMPLING_KEY = "dt.trace_sampled";
    String UNSTRUCTURED_LOG_PREFIX = "[!dt ";
    String UNSTRUCTURED_LOG_SUFFIX = "] ";
    String UNSTRUCTURED_LOG_SPLITTER = ",";
    String UNSTRUCTURED_LOG_KEY_VALUE_SEPARATOR = "=";

    // conversion patterns for log4j2 are in the form:
    // %X{dt.span_id} and %X{trace_id=dt.trace_id}
    char LOG4J2_VAR_OPEN = '{';
    char LOG4J2_VAR_CLOSE = '}';
    char LOG4J2_KEY_VALUE_SEPARATOR = '=';
    String LOG4J2_VAR_NAME = "%X";
    /**
     * JBossLogManagerPatterns appends this after each key entry and trims it once after the last
     * one.
     */
    String LOG4J2_VAR_SEPARATOR = ", ";

    String LOGBACK_KEY_VALUE_SEPARATOR = ": ";
    String LOGBACK_VAR_PREFIX = "%X{";
    char LOGBACK_VAR_SUFFIX = '}';
    String LOGBACK_VAR_SEPARATOR = ", ";

    String LOGBACK_FIELDNAME_ENRICHED_HEAD = "dynatraceEnrichedHead";
    String LOGBACK_FIELDNAME_UNENRICHED_HEAD = "dynatraceUnenrichedHead";
    String LOGBACK_FIELDNAME_HEAD = "head";

    /**
     * Field on the formatter where fromFormatter stores its patterns object; a formatter without
     * this field gets no pattern switching.
     */
    String JBOSS_LOGMANAGER_FIELDNAME_PATTERNS = "dynatracePatternFormatterPatterns";
}
