/*
 * Cuts a substring out of a raw string according to a configured transformation: no change, text
 * before, after, or between marker strings, using first occurrences. extract dispatches on the int
 * type code, and the two conversion methods map config names to codes and back. Failures do not
 * throw; they return a sentinel string and, if the debug flag is set, log the reason. The raw
 * string must be non-null, since every path calls a method on it.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

public final class ScavTransformation {
	
	/**
	 * Debug logs keep at most this many characters of the raw string and note the original length.
	 */
	private final static int LOGGING_MAX_RAW_STRING_LENGTH = 100;
	
	public final static int TRANSFORMATION_TYPE_NONE = 0;
	public final static int TRANSFORMATION_TYPE_STR_REGEX = 1;
	public final static int TRANSFORMATION_TYPE_STR_BEFORE = 2;
	public final static int TRANSFORMATION_TYPE_STR_AFTER = 3;
	public final static int TRANSFORMATION_TYPE_STR_BETWEEN = 4;
	

	/**
	 * Returned in place of an extracted value rather than thrown, so they pass on as ordinary
	 * attribute strings.
	 */
	public final static String INVALID_FORMAT = "<invalid format of raw string>";
	public final static String INVALID_TRANSFORMATION = "<invalid transformation>";

	
	/**
	 * Example: raw "id=<42>;" with "<" and ">" finds the opening index 3, leaving "42>;" with the
	 * closing index 2, so the result is "42". Adjacent tags give "".
	 */
	public static String extractBetween(String raw, String openingTag, String closingTag) {
		// Empty tags are rejected because indexOf("") returns 0 and would match at once.
		if (openingTag == null || openingTag.length() == 0) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_BETWEEN, "openingTag (=expression 1) is null or empty", raw, openingTag, closingTag);
			}
			return INVALID_FORMAT;
		}
		if (closingTag == null || closingTag.length() == 0) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_BETWEEN, "closingTag (=expression 2) is null or empty", raw, openingTag, closingTag);
			}
			return INVALID_FORMAT;
		}
		
		int openingIndex = raw.indexOf(openingTag);
		
		if (openingIndex == -1) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_BETWEEN, "openingTag (=expression 1) does not occur in the raw string", raw, openingTag, closingTag);
			}
			return INVALID_FORMAT;
		}
		
		// The closing tag is searched only after the opening tag, so equal tags such as a quote on
		// both sides find the second quote, not the same one.
		String rawAfterOpeningTag = raw.substring(openingIndex + openingTag.length());
		int closingIndex = rawAfterOpeningTag.indexOf(closingTag);
		
		if (closingIndex == -1) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_BETWEEN, "closingTag (=expression 2) does not occur in the raw string after openingTag (=expression 1)", raw, openingTag, closingTag);
			}
			return INVALID_FORMAT;
		}
		
		return rawAfterOpeningTag.substring(0, closingIndex);
	}
	

	
	/**
	 * Example: raw "user=bob&x" with "user=" returns "bob&x"; it returns "" if the expression ends
	 * the raw string.
	 */
	public static String extractAfter(String raw, String expression) {
		if (expression == null || expression.length() == 0) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_AFTER, "expression is null or empty", raw, expression);
			}
			return INVALID_FORMAT;
		}
		
		int openingIndex = raw.indexOf(expression);
		
		if (openingIndex == -1) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_AFTER, "expression does not occur in the raw string", raw, expression);
			}
			return INVALID_FORMAT;
		}
		
		String rawAfterOpeningTag = raw.substring(openingIndex + expression.length());
		return rawAfterOpeningTag;
	}

	
	
	/**
	 * Example: raw "bob@host" with "@" returns "bob"; it returns "" if the raw string starts with
	 * the expression.
	 */
	public static String extractBefore(String raw, String expression) {
		if (expression == null || expression.length() == 0) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_BEFORE, "expression is null or empty", raw, expression);
			}
			return INVALID_FORMAT;
		}

		int closingIndex = raw.indexOf(expression);

		if (closingIndex == -1) {
			if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
				logFailedExtract(TRANSFORMATION_TYPE_STR_BEFORE, "expression does not occur in the raw string", raw, expression);
			}
			return INVALID_FORMAT;
		}

		String rawBeforeClosingTag = raw.substring(0, closingIndex);
		return rawBeforeClosingTag;
	}
	

	/**
	 * Between uses both expressions, before and after only the first. A code with no case here,
	 * TRANSFORMATION_TYPE_STR_REGEX included, is logged with the type NONE, which prints as
	 * "invalid", and yields INVALID_TRANSFORMATION.
	 */
	public static String extract(String raw, int transformationType, String transformationExpression1, String transformationExpression2) {
		switch (transformationType) {
		case TRANSFORMATION_TYPE_NONE:
			return raw;
		case TRANSFORMATION_TYPE_STR_BETWEEN:
			return extractBetween(raw, transformationExpression1, transformationExpression2);
		case TRANSFORMATION_TYPE_STR_BEFORE:
			return extractBefore(raw, transformationExpression1);
		case TRANSFORMATION_TYPE_STR_AFTER:
			return extractAfter(raw, transformationExpression1);
		}
		
		if (DebugFlags.debugServiceCallAttributeIntrospectionJava) {
			logFailedExtract(TRANSFORMATION_TYPE_NONE, "invalid transformation type: " + transformationType, raw, transformationExpression1,
					transformationExpression2);
		}
		return INVALID_TRANSFORMATION;
	}
	
	
	/**
	 * Null and any unknown name, including a different case such as "StrBefore", map to NONE, so
	 * extract then returns the raw string unchanged instead of failing.
	 */
	public static int intTransformationTypeFromString(String transformationTypeString) {
		if (transformationTypeString == null) {
			return ScavTransformation.TRANSFORMATION_TYPE_NONE;
		}
		if (transformationTypeString.equals("strBefore")) {
			return ScavTransformation.TRANSFORMATION_TYPE_STR_BEFORE;
		}
		if (transformationTypeString.equals("strAfter")) {
			return ScavTransformation.TRANSFORMATION_TYPE_STR_AFTER;
		}
		if (transformationTypeString.equals("strBetween")) {
			return ScavTransformation.TRANSFORMATION_TYPE_STR_BETWEEN;
		}
	 	return ScavTransformation.TRANSFORMATION_TYPE_NONE;
	}
	
	/**
	 * Only before, after and between have names; NONE, STR_REGEX and unknown codes print as
	 * "invalid".
	 */
	public static String stringTransformationTypeFromInt(int transformationType) {
		switch (transformationType) {
		case ScavTransformation.TRANSFORMATION_TYPE_STR_BEFORE:
			return "strBefore";
		case ScavTransformation.TRANSFORMATION_TYPE_STR_AFTER:
			return "strAfter";
		case ScavTransformation.TRANSFORMATION_TYPE_STR_BETWEEN:
			return "strBetween";
		}
	 	return "invalid";
	}
	
	/**
	 * Builds one debug line; the one or two expressions are numbered from 1, and
	 * StringBuilder.append prints a null expression as "null".
	 */
	private static void logFailedExtract(int transformationType, String reason, String raw, String ...transformationExpressions) {
		StringBuilder logBuilder = new StringBuilder("    scav extract failed. ");

		logBuilder.append("transformation type: \"").append(stringTransformationTypeFromInt(transformationType)).append("\", ");
		logBuilder.append("reason: \"").append(reason).append("\", ");
		
		for (int i = 0; i < transformationExpressions.length; i++) {
			logBuilder.append("transformation expression ").append(i+1).append(": \"").append(transformationExpressions[i]).append("\", ");
		}
		// Example: a raw string of length 250 is logged as its first 100 characters followed by
		// "...[truncated, original length: 250]".
		if (raw.length() > LOGGING_MAX_RAW_STRING_LENGTH) {
			raw = raw.substring(0, LOGGING_MAX_RAW_STRING_LENGTH) + "...[truncated, original length: " + raw.length() + "]";
		}
		logBuilder.append("raw string: \"").append(raw).append("\"");
		
		Logger.logDebug("sc attr   ", logBuilder.toString());
	}
	

	private ScavTransformation() {}
	
}
