/*
 * Builds one metric line in the form identifier, then comma-separated key=value dimensions, then a
 * space and a single value. Entity dimension values are formatted once, at class load, from agent
 * IDs as 16 zero-padded uppercase hex digits, so an ID of 255 gives HOST-00000000000000FF.
 * Dimensions must be added before the value to keep that layout. Exactly one gauge or countDelta
 * call is allowed, and build() throws if none was made.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.Agent;

public class MintLineBuilder {
	public static final String DIMENSION_KEY_PGI = "dt.entity.process_group_instance";
	public static final String DIMENSION_KEY_PG = "dt.entity.process_group";
	public static final String DIMENSION_KEY_HOST = "dt.entity.host";
	public static final String DIMENSION_KEY_CGI = "dt.entity.container_group_instance";

	private static final int MAX_DIMENSION_VALUE_LENGTH = 255;
	private static final String PGI;
	private static final String PG;
	private static final String HOST;
	private static final long CGI_ID;
	private static final String CGI;

	static {
		PGI = String.format("PROCESS_GROUP_INSTANCE-%016X", Agent.getProcessGroupInstanceId());
		PG = String.format("PROCESS_GROUP-%016X", Agent.getProcessGroupId());
		HOST = String.format("HOST-%016X", Agent.getOsiId());
		CGI_ID = Agent.getContainerGroupInstanceId();
		CGI = String.format("CONTAINER_GROUP_INSTANCE-%016X", CGI_ID);
	}

	private final StringBuilder sb = new StringBuilder();
	private boolean hasValue;

	public MintLineBuilder(final String identifier) {
		sb.append(identifier);
	}

	public MintLineBuilder pgiDimension() {
		sb.append(',');
		sb.append(DIMENSION_KEY_PGI);
		sb.append('=');
		sb.append(PGI);
		return this;
	}

	public MintLineBuilder pgDimension() {
		sb.append(',');
		sb.append(DIMENSION_KEY_PG);
		sb.append('=');
		sb.append(PG);
		return this;
	}

	public MintLineBuilder hostDimension() {
		sb.append(',');
		sb.append(DIMENSION_KEY_HOST);
		sb.append('=');
		sb.append(HOST);
		return this;
	}

	/**
	 * The container group dimension is left out entirely when the agent reports container group ID
	 * 0.
	 */
	public MintLineBuilder cgiDimension() {
		if (CGI_ID != 0) {
			sb.append(',');
			sb.append(DIMENSION_KEY_CGI);
			sb.append('=');
			sb.append(CGI);
		}
		return this;
	}

	public MintLineBuilder stringDimension(final String key, final String value) {
		sb.append(',');
		sb.append(key);
		appendDimensionValue(value);
		return this;
	}

	/**
	 * Quotes the value and caps the output at 255 characters between the quotes. Any run of
	 * consecutive ISO control characters becomes a single underscore. A quote or backslash is
	 * escaped with a backslash and counts as two characters, but the pair is never split: if only
	 * one slot is left, the loop stops. For example, 254 letters followed by a quote yields just
	 * the 254 letters. Input is read for at most 255 characters, and a null value throws
	 * NullPointerException.
	 */
	private void appendDimensionValue(final String value) {
		sb.append("=\"");
		int truncatedLength = Math.min(MAX_DIMENSION_VALUE_LENGTH, value.length());
		boolean isInUnallowedRange = false;
		int numProducedCharacter = 0;

		for (int i = 0; i < truncatedLength && numProducedCharacter != MAX_DIMENSION_VALUE_LENGTH; i++) {
			char ch = value.charAt(i);
			if (Character.isISOControl(ch)) {
				if (!isInUnallowedRange) {
					sb.append('_');
					numProducedCharacter += 1;
					isInUnallowedRange = true;
				}
			} else if ((ch == '"') || (ch == '\\')) {
				if (numProducedCharacter == MAX_DIMENSION_VALUE_LENGTH - 1) {
					break;
				}
				sb.append('\\');
				sb.append(ch);
				numProducedCharacter += 2;
				isInUnallowedRange = false;
			} else {
				sb.append(ch);
				numProducedCharacter += 1;
				isInUnallowedRange = false;
			}
		}
		sb.append("\"");
	}

	/**
	 * The value is written with Java's default double-to-String conversion, so 5.0 appears as 5.0
	 * and very large values use exponent notation.
	 */
	public MintLineBuilder gauge(final double value) {
		if (hasValue) {
			throw new IllegalStateException("Value was already set");
		}
		sb.append(" ");
		sb.append(value);
		hasValue = true;
		return this;
	}

	public MintLineBuilder gauge(final long value) {
		if (hasValue) {
			throw new IllegalStateException("Value was already set");
		}
		sb.append(" ");
		sb.append(value);
		hasValue = true;
		return this;
	}

	/**
	 * Writes " count,delta=" followed by the value; it shares the hasValue flag with gauge, so a
	 * line carries only one kind of value.
	 */
	public MintLineBuilder countDelta(final double value) {
		if (hasValue) {
			throw new IllegalStateException("Value was already set");
		}
		sb.append(" ");
		sb.append("count,delta=");
		sb.append(value);
		hasValue = true;
		return this;
	}

	public MintLineBuilder countDelta(final long value) {
		if (hasValue) {
			throw new IllegalStateException("Value was already set");
		}
		sb.append(" ");
		sb.append("count,delta=");
		sb.append(value);
		hasValue = true;
		return this;
	}

	/**
	 * The builder is not reset, so calling build again returns the same line.
	 */
	public String build() {
		if (!hasValue) {
			throw new IllegalStateException("No value was set");
		}
		return sb.toString();
	}
}
