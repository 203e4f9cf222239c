/*
 * Holds a mutable boolean in a public field without synchronization.
 */
package com.dynatrace.agent.util;

public class MutableBoolean {
    public boolean value;
}
