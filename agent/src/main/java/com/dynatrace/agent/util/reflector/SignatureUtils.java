package com.dynatrace.agent.util.reflector;

/**
 * Signature utility class.
 */
public final class SignatureUtils {

	/**
	 * Empty signature.
	 */
	public static final Class<?>[] EMPTY_SIGNATURE = new Class[0];
	/**
	 * Empty signature projection.
	 */
	static final String[] EMPTY_SIGNATURE_S = new String[0];

	/**
	 * Returns the canonical name of given class.
	 * 
	 * @param clazz class
	 * @return canonical name
	 */
	public static String getCanonicalName(final Class<?> clazz) {
		return getCanonicalName0(clazz);
	}

	/**
	 * Helper method for retrieving the canonical name (which is used in signatures).
	 * 
	 * @param clazz class
	 * @return canonical name
	 */
	private static String getCanonicalName0(final Class<?> clazz) {
		// Arrays recurse on their component type, so String[][] becomes "java.lang.String[][]"
		// rather than the JVM name "[[Ljava.lang.String;".
		if (clazz.isArray()) {
			return getCanonicalName0(clazz.getComponentType()) + "[]";
		}
		// Uses getName, not Class.getCanonicalName, so a nested class keeps its '$' form, e.g.
		// "a.Outer$Inner".
		return clazz.getName();
	}

	/**
	 * Projection: Maps a class-based signature to a string-based signature.
	 * The resulting String array is the canonical representation of a method signature.
	 * 
	 * @param signature class-based signature to project
	 * @return projected signature
	 */
	public static String[] project(final Class<?>[] signature) {
		if (signature == null) {
			return null;
		}
		if (signature.length == 0) {
			// Returns a shared empty array, which is harmless because an empty array cannot be
			// modified.
			return EMPTY_SIGNATURE_S;
		}
		final String[] result = new String[signature.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = getCanonicalName(signature[i]);
		}
		return result;
	}

	/**
	 * Formats a method signature (i.e. (int,java.lang.String,java.lang.Thread,byte[])) for human readable output.
	 * If an element is not a class, its string representation is used as is.
	 * 
	 * @param signature method signature
	 * @return method signature string representation
	 */
	public static String format(final Object[] signature) {
		// A null signature is formatted as an empty string, which differs from "()" for an empty
		// one.
		if (signature == null) {
			return "";
		}
		if (signature.length == 0) {
			return "()";
		}
		final StringBuilder buf = new StringBuilder();
		String sep = "";
		buf.append("(");
		for (final Object type : signature) {
			// Elements that are not Class objects are appended through their toString, so String
			// signatures print unchanged.
			buf.append(sep).append(type instanceof Class ? getCanonicalName((Class<?>)type) : type);
			sep = ",";
		}
		buf.append(")");
		return buf.toString();
	}

}
