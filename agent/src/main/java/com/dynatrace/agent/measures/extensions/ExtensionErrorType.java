/*
 * Lists the kinds of failure seen when reading an extension's MBean attribute.
 */
package com.dynatrace.agent.measures.extensions;

public enum ExtensionErrorType {
    ATTRIBUTE_NOT_FOUND,
    ATTRIBUTE_THREW_EXCEPTION,
    ATTRIBUTE_WAS_NULL,
    ATTRIBUTE_UNPARSABLE,
    ATTRIBUTE_UNSUPPORTED_TYPE
    ;
}
