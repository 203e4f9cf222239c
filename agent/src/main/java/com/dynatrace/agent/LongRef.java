/*
 * Mutable holder that lets a method return a long through an argument.
 */
package com.dynatrace.agent;

public final class LongRef {
	public long value;

	public LongRef(long value) {
		this.value = value;
	}
}
