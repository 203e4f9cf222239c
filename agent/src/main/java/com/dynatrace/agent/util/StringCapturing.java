package com.dynatrace.agent.util;

import java.lang.reflect.Array;

/**
 * Outputs full values for basic types or {@link Object#toString()} for all others.
 *
 */
public class StringCapturing {
	
	/**
	 * Obtains a String representation of a particular object.
	 * @param arg the object to describe.
	 * @param maxLength the maximum length of the resulting String.
	 * @return a String representation of the object.
	 */
	public static String makeString(Object arg, int maxLength) {
		if (arg == null) return "null";
		if (arg.getClass().isArray()) return makeArrayString(arg, maxLength);
		return makeString0(arg, maxLength);
	}

	/**
	 * Obtains the flat String representation of the given object.
	 * In case of array it takes it generic signature.
	 * In case of non array it produces a string representation like
	 * {@link #makeString(Object, int)}.
	 * @param obj the object to describe.
	 * @param maxLength the maximum length of the resulting String.
	 * @return a String representation of the object.
	 */
	private static String makeStringFlat(Object obj, int maxLength) {
		if (obj == null) return "null";
		// Arrays nested inside an Object[] are shown only by their type, like "int[][]", which
		// also stops endless recursion into arrays that contain themselves.
		if (obj.getClass().isArray()) return getArraySignature(obj.getClass());
		return makeString0(obj, maxLength);
	}
	
	static String getArraySignature(Class<?> componentType) {
		if (componentType.isArray()) {
			return getArraySignature(componentType.getComponentType()) + "[]";
		}
		return componentType.getName();
	}

	/**
	 * Does always obey the maxLength. Does not calculate the remaining length
	 * @param arg the object to describe.
	 * @param maxLength the maximum length of the resulting String.
	 * @return the result of toString(), truncated to maxLength.
	 */
	private static String makeString0(Object arg, int maxLength) {
		try {
			String ret = arg.toString();
			// This guards against a toString() override that returns null.
			if (ret == null) return "toString() returned null";
			// A negative maxLength makes substring throw, and that is caught below.
			if (ret.length() > maxLength) return ret.substring(0, maxLength);
			return ret;
		} catch (Exception e) {
			return "toString() failed";
		}
	}

	/**
	 * Ensures that the size of arrays (and thus the length of the resulting String) is limited.
	 * @param arg the object to describe.
	 * @param maxLength the maximum length of the resulting String.
	 * @return a String representation of the object.
	 */
	public static String makeArrayString(Object arg, int maxLength) {
		if (arg == null) return "null";
		// An empty array returns "[]" even when maxLength is smaller than 2.
		if (Array.getLength(arg) == 0) return "[]";
		
		// Leave room for the closing bracket
		final ArrayStringBuilder buf = new ArrayStringBuilder(Math.max(1, maxLength - 1));
		
		if (arg instanceof boolean[]) {
			boolean[] a = (boolean[]) arg;
			// The loop body is empty: it stops at the end of the array or when append reports
			// truncation.
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof char[]){
			char[] a = (char[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof byte[]){
			byte[] a = (byte[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof short[]){
			short[] a = (short[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof int[]){
			int[] a = (int[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof long[]){
			long[] a = (long[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof float[]){
			float[] a = (float[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else if (arg instanceof double[]){
			double[] a = (double[]) arg;
			for (int i = 0; i < a.length && buf.append(a[i]); i++);
		} else 	if (arg instanceof Object[]) {
			Object[] a = (Object[]) arg;
			// Each element is cut to the capacity still left, so a long toString cannot blow past
			// the limit.
			for (int i = 0; i < a.length && buf.append(makeStringFlat(a[i], buf.remainingCapacity())); i++); 
		} else {
			// The array checks are only reached after isArray, so this branch does not fire from
			// makeString.
			throw new IllegalArgumentException("Not an array");
		}
		
		return buf.getString();
	}
	
	private static class ArrayStringBuilder {
		private final StringBuilder buf = new StringBuilder().append('[');
		// This value represents the maximum length the string may contain
		private final int maxLength;
		
		
		ArrayStringBuilder(final int maxLength) {
			this.maxLength = maxLength;
		}
		
		private String separator = "";
		
		/**
		 * Checks if the buffer exceeds the maximum length, and replaces its tail with the truncation marker if so
		 * @return <code>true</code> if more data may be appended
		 */
		private boolean check() {
			// The check runs after appending, so the buffer can go over for a moment and is then
			// cut back.
			if (buf.length() > maxLength) {
				// Cutting keeps the '[' and leaves room for the marker, for example a max of 20
				// keeps 12 characters and adds 8 marker characters.
				buf.setLength(Math.max(1, maxLength - TRUNCATION_MARKER.length()));
				buf.append(TRUNCATION_MARKER);
				return false;
			}
			
			// Add separator afterwards, to ensure it doesn't occur before the truncation marker
			separator = ", ";
			return true;
		}
		
		int remainingCapacity() {
			// This can be negative once the buffer is full, but check() has already stopped the
			// loop by then.
			return maxLength - buf.length();
		}

		boolean append(final char data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final float data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final double data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final boolean data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final byte data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final short data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final int data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final long data) {
			buf.append(separator).append(data);
			return check();
		}
		boolean append(final String data) {
			buf.append(separator).append(data);
			return check();
		}
		/**
		 * Each call appends another ']', so it is meant to be called only once.
		 */
		String getString() {return buf.append(']').toString(); }
	}

	private static final String TRUNCATION_MARKER = "..., ...";
	

}
