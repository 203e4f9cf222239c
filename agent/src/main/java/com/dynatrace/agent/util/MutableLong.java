/*
 * Holds a mutable long in a public field without synchronization.
 */
package com.dynatrace.agent.util;

public class MutableLong {
    public long value;
}
