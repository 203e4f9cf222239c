/*
 * Shared string constants for RUM health checks: the header names and user-agent value that mark a
 * request as a health check, the result code strings, and a fixed HTML comment body. Fields of an
 * interface are implicitly public, static and final, so implementers and callers reference them
 * directly as compile-time constants.
 */
package com.dynatrace.agent.introspection.uem.constants;

public interface UemHealthCheckConstants {

    String HEADER_HEALTH_CHECK = "x-dtHealthCheck"; // HTTP header name for marking a request as health check request
    String HEADER_HEALTH_CHECK_SPECIFIC_SERVLET = "x-dtInjectedServlet"; // HTTP header name for marking a  health check request only sent to a specific servlet
    String HEALTH_CHECK_USER_AGENT = "dtHealthCheck"; // User agent string for marking a request as health check request
    String HEALTH_CHECK_AGENT_ID_HEADER = "x-dtAgentId";
    String HEALTH_CHECK_RESULT_OK = "OK";
    String HEALTH_CHECK_RESULT_SPECIAL_IGNORED_REQUEST = "SPECIAL_IGNORED_REQUEST";
    /**
     * Values do not always mirror the constant names; here the code string is OK_IPRANGE, so
     * compare against the constant, not a literal derived from its name.
     */
    String HEALTH_CHECK_RESULT_OK_BUT_IP_RANGE = "OK_IPRANGE";
    String HEALTH_CHECK_RESULT_INVALID_MIME_TYPE = "INVALID_MIME_TYPE";
    String HEALTH_CHECK_RESULT_INVALID_HTML = "INVALID_HTML";
    String HEALTH_CHECK_RESULT_MARKER_LOST_IN_FLUSH = "MARKER_LOST_IN_FLUSH";
    /**
     * Starts and ends with newlines, so the comment sits on its own lines wherever this string is
     * written.
     */
    String HEALTH_CHECK_BODY_CONTENT_RESULT_INVALID_HTML = "\n\n<!-- Dynatrace RUM health check active. No suitable injection location in HTML found. -->\n\n\n";
    String HEALTH_CHECK_RESULT_OK_BUT_PERCENTAGE = "OK_BUT_PERCENTAGE";
    /**
     * The value reads OK_BUT_INJECTION_MANUAL, a longer form than the constant name.
     */
    String HEALTH_CHECK_RESULT_OK_BUT_MANUAL = "OK_BUT_INJECTION_MANUAL";
    String HEALTH_CHECK_RESULT_NO_HTML = "NO_HTML";
    String HEALTH_CHECK_RESULT_DO_NOT_TRACK = "DO_NOT_TRACK";
    String HEALTH_CHECK_RESULT_OK_BUT_BROWSER_RESTRICTION = "OK_BUT_BROWSER_RESTRICTION";
    String HEALTH_CHECK_RESULT_OK_BUT_URL_RESTRICTION = "OK_BUT_URL_RESTRICTION";
    String HEALTH_CHECK_RESULT_NO_SECURE_PATH_FOUND = "NO_SECURE_PATH_FOUND";
    String HEALTH_CHECK_RESULT_INJECTION_PREVENTED_BY_HEADER = "INJECTION_PREVENTED_BY_HEADER";
    /**
     * The value omits the INJECTION_ prefix that the constant name carries.
     */
    String HEALTH_CHECK_RESULT_INJECTION_PREVENTED_BY_UNSUPPORTED_USER_AGENT = "PREVENTED_BY_UNSUPPORTED_USER_AGENT";
    String HEALTH_CHECK_RESULT_JS_AGENT_MISSING = "JS_AGENT_MISSING";
    String HEALTH_CHECK_RESULT_ORIGINAL_RESPONSE_REQUIRED = "ORIGINAL_RESPONSE_REQUIRED";
    String HEALTH_CHECK_RESULT_RESPONSE_BODY_ALREADY_GZIPPED = "RESPONSE_BODY_ALREADY_GZIPPED";
    String HEALTH_CHECK_RESULT_ENVIRONMENT_MISMATCH = "ENVIRONMENT_MISMATCH";
    String HEALTH_CHECK_RESULT_BLOCKED_BY_INCOMING_COOKIE = "BLOCKED_BY_INCOMING_COOKIE";
    /**
     * The value is DEFAULT_CONFIG, without the OK prefix that the name suggests.
     */
    String HEALTH_CHECK_RESULT_OK_DEFAULT_CONFIG = "DEFAULT_CONFIG";
    String HEALTH_CHECK_RESULT_CAPTURING_OFF_APP_CONF = "CAPTURING_OFF_APP_CONF";
    String HEALTH_CHECK_RESULT_CAPTURING_OFF_SENSOR_CONF = "CAPTURING_OFF_SENSOR_CONF";
    String HEALTH_CHECK_RESULT_INVALID_ENCODING = "INVALID_ENCODING";
    String HEALTH_CHECK_RESULT_SPECIAL_WEB_REQUEST = "SPECIAL_WEB_REQUEST";
    String HEALTH_CHECK_RESULT_NO_CONTENT_TYPE = "NO_CONTENT_TYPE";
    String HEALTH_CHECK_RESULT_INJECTION_TRESHOLD = "INJECTION_TRESHOLD";
    String HEALTH_CHECK_RESULT_ALREADY_INJECTED = "ALREADY_INJECTED";
}
