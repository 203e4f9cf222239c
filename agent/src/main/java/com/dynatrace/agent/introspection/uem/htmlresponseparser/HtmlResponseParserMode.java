/*
 * Names the scanning modes of an HTML response parser: start and none, tag, token, attribute and
 * comment-end reading, detection off, and script-body states.
 */
package com.dynatrace.agent.introspection.uem.htmlresponseparser;

public enum HtmlResponseParserMode {
    START,
    NONE,
    TAG_FIND_TAG,
    TAG_READ_TAG,
    TAG_FIND_TOKEN,
    TAG_READ_TOKEN,
    TAG_ATTRIBUTE_KEY,
    TAG_ATTRIBUTE_VALUE,
    TAG_FIND_COMMENT_END,
    ATTRIBUTE,
    DETECTION_OFF,
    IN_SCRIPT_BEGINNING,
    IN_SCRIPT_AFTER_INITIAL_BRACKET,
    IN_SCRIPT,
    IN_SCRIPT_AFTER_BRACKET,
    IN_SCRIPT_AFTER_BRACKET_SLASH
}
