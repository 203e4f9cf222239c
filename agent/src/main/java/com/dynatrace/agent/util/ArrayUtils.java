package com.dynatrace.agent.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * @return whether the array is {@code null} or has no elements
	 */
	public static boolean isZeroByteArrayOrNull(byte[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Copy of the first {@code newLength} elements, padded with {@code null} if the array is shorter.
	 */
	public static <T> T[] copyOf(T[] original, int newLength) {
		// Truncates when newLength is shorter. A negative length throws
		// NegativeArraySizeException, and a null array throws NullPointerException.
		return Arrays.copyOf(original, newLength);
	}

	/**
	 * Copy of the first {@code newLength} elements, padded with 0 if the array is shorter.
	 */
	public static int[] copyOf(int[] original, int newLength) {
		// Example: copyOf({1, 2}, 4) gives {1, 2, 0, 0}.
		return Arrays.copyOf(original, newLength);
	}
}
