/*
 * A final type with no members; the private constructor prevents any instance.
 */
package com.dynatrace.agent;

public final class DtVoid {

	private DtVoid() {
	}
}
