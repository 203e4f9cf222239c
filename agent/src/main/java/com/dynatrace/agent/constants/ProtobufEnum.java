/*
 * Lets an enum report its assigned integer code, independent of declaration order.
 */
package com.dynatrace.agent.constants;

public interface ProtobufEnum {
    int getNumericValue();
}
