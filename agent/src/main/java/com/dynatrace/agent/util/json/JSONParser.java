/*
 * Recursive-descent parser. parse sets the text and a cursor, readValue picks a reader from the
 * first non-whitespace character, and the object and array readers call readValue again for each
 * member, all advancing the shared pos. Each reader leaves pos just past what it consumed, and
 * every error carries pos so the message can point at the failing character.
 */
package com.dynatrace.agent.util.json;

import com.dynatrace.agent.util.json.JSONObject.JSONArray;

/**
 * Parses JSON text into JSONObject, JSONArray, String, Long (integral numbers that fit), Double
 * (other numbers), Boolean and null.
 */
public class JSONParser {

	/**
	 * These fields hold the state of a single parse, so one instance must not run two parse calls
	 * at once.
	 */
	private String text;
	private int pos;

	/**
	 * @return the value of the whole text
	 * @throws ParseException if the text is null or not exactly one JSON value, surrounded only by
	 *             whitespace
	 */
	public Object parse(String jsonText) throws ParseException {
		if (jsonText == null) {
			throw new ParseException(-1, ParseException.ERROR_UNEXPECTED_EXCEPTION, null);
		}
		text = jsonText;
		pos = 0;
		try {
			Object value = readValue();
			skipWhitespace();
			// Anything but whitespace after the first value fails, so text such as "{} x" is
			// rejected.
			if (pos < text.length()) {
				throw unexpectedChar();
			}
			return value;
		} finally {
			text = null;
		}
	}

	private Object readValue() throws ParseException {
		skipWhitespace();
		if (pos >= text.length()) {
			throw new ParseException(pos, ParseException.ERROR_UNEXPECTED_TOKEN, null);
		}
		char c = text.charAt(pos);
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			return readLiteral("true", Boolean.TRUE);
		case 'f':
			return readLiteral("false", Boolean.FALSE);
		case 'n':
			return readLiteral("null", null);
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return readNumber();
			}
			throw unexpectedChar();
		}
	}

	private JSONObject readObject() throws ParseException {
		JSONObject object = new JSONObject();
		pos++; // '{'
		skipWhitespace();
		if (peek() == '}') {
			pos++;
			return object;
		}
		while (true) {
			skipWhitespace();
			if (peek() != '"') {
				throw unexpectedToken();
			}
			String key = readString();
			skipWhitespace();
			if (peek() != ':') {
				throw unexpectedToken();
			}
			pos++;
			// A repeated key overwrites the earlier value, so the last one wins.
			object.put(key, readValue());
			skipWhitespace();
			char c = peek();
			// The separator is consumed before it is checked. pos-- moves back so the error points
			// at the offending character. At end of input peek gives '\0', which also fails here.
			pos++;
			if (c == '}') {
				return object;
			} else if (c != ',') {
				pos--;
				throw unexpectedToken();
			}
		}
	}

	private JSONArray readArray() throws ParseException {
		JSONArray array = new JSONArray();
		pos++; // '['
		skipWhitespace();
		if (peek() == ']') {
			pos++;
			return array;
		}
		while (true) {
			// A trailing comma, as in "[1,]", fails here because readValue then meets ']' and
			// reports an unexpected character.
			array.add(readValue());
			skipWhitespace();
			char c = peek();
			pos++;
			if (c == ']') {
				return array;
			} else if (c != ',') {
				pos--;
				throw unexpectedToken();
			}
		}
	}

	private String readString() throws ParseException {
		pos++; // opening quote
		StringBuilder sb = null;
		// start marks the beginning of the current run of plain characters. A string without
		// escapes is returned as one substring, and the builder is only created at the first
		// backslash.
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '"') {
				String result = sb == null ? text.substring(start, pos) : sb.append(text, start, pos).toString();
				pos++;
				return result;
			}
			if (c != '\\') {
				pos++;
				continue;
			}
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(text, start, pos);
			pos++;
			if (pos >= text.length()) {
				break;
			}
			char e = text.charAt(pos++);
			switch (e) {
			case '"':
			case '\\':
			case '/':
				sb.append(e);
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				// Fewer than four characters left means the text ends inside the escape, so pos is
				// set to the end and the error reads as end of input.
				if (pos + 4 > text.length()) {
					pos = text.length();
					throw new ParseException(pos, ParseException.ERROR_UNEXPECTED_TOKEN, null);
				}
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int digit = Character.digit(text.charAt(pos), 16);
					if (digit < 0) {
						throw unexpectedChar();
					}
					code = code * 16 + digit;
					pos++;
				}
				sb.append((char) code);
				break;
			default:
				pos--;
				throw unexpectedChar();
			}
			start = pos;
		}
		// Reached when the text ends before the closing quote, including right after a backslash.
		throw new ParseException(pos, ParseException.ERROR_UNEXPECTED_TOKEN, null);
	}

	private Number readNumber() throws ParseException {
		int start = pos;
		boolean integral = true;
		if (peek() == '-') {
			pos++;
		}
		// A leading 0 stands alone, so in "01" only the 0 is read and the caller then fails on the
		// 1.
		if (peek() == '0') {
			pos++;
		} else if (!readDigits()) {
			throw unexpectedChar();
		}
		if (peek() == '.') {
			integral = false;
			pos++;
			if (!readDigits()) {
				throw unexpectedChar();
			}
		}
		if (peek() == 'e' || peek() == 'E') {
			integral = false;
			pos++;
			if (peek() == '+' || peek() == '-') {
				pos++;
			}
			if (!readDigits()) {
				throw unexpectedChar();
			}
		}
		String number = text.substring(start, pos);
		if (integral) {
			try {
				// Integral text becomes a Long, so "-150" stays a Long. 9223372036854775808
				// overflows a long and falls through to a Double, as does "-1.5e2".
				return Long.valueOf(number);
			} catch (NumberFormatException e) {
				// too large for a long
			}
		}
		return Double.valueOf(number);
	}

	private boolean readDigits() {
		int start = pos;
		while (peek() >= '0' && peek() <= '9') {
			pos++;
		}
		// Returns true only if at least one digit was consumed, so "-" or "1." on its own is
		// rejected.
		return pos > start;
	}

	private Object readLiteral(String literal, Object value) throws ParseException {
		// A prefix such as "tru" fails here; any text after a complete literal is left for the
		// caller to reject.
		if (!text.startsWith(literal, pos)) {
			throw unexpectedChar();
		}
		pos += literal.length();
		return value;
	}

	private char peek() {
		// '\0' stands for end of input, so callers can compare it like any other character that
		// matches nothing they expect.
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private void skipWhitespace() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
				return;
			}
			pos++;
		}
	}

	private ParseException unexpectedChar() {
		// At end of input both helpers report an unexpected token with no character, which
		// getMessage renders as "Unexpected end of input".
		if (pos >= text.length()) {
			return new ParseException(pos, ParseException.ERROR_UNEXPECTED_TOKEN, null);
		}
		return new ParseException(pos, ParseException.ERROR_UNEXPECTED_CHAR, Character.valueOf(text.charAt(pos)));
	}

	private ParseException unexpectedToken() {
		if (pos >= text.length()) {
			return new ParseException(pos, ParseException.ERROR_UNEXPECTED_TOKEN, null);
		}
		return new ParseException(pos, ParseException.ERROR_UNEXPECTED_TOKEN, Character.valueOf(text.charAt(pos)));
	}

	/**
	 * A JSON text that could not be parsed, or a JSON structure that its reader could not use.
	 */
	public static class ParseException extends Exception {

		private static final long serialVersionUID = 1L;

		public static final int ERROR_UNEXPECTED_CHAR = 0;
		public static final int ERROR_UNEXPECTED_TOKEN = 1;
		public static final int ERROR_UNEXPECTED_EXCEPTION = 2;

		private final int errorType;
		private final int position;
		private final Object unexpectedObject;

		/**
		 * A position of -1 means there is none; getMessage prints the position for
		 * ERROR_UNEXPECTED_EXCEPTION only when it is 0 or more.
		 */
		public ParseException(int errorType) {
			this(-1, errorType, null);
		}

		public ParseException(int position, int errorType, Object unexpectedObject) {
			this.position = position;
			this.errorType = errorType;
			this.unexpectedObject = unexpectedObject;
		}




		@Override
		public String getMessage() {
			switch (errorType) {
			case ERROR_UNEXPECTED_CHAR:
				return "Unexpected character (" + unexpectedObject + ") at position " + position + ".";
			case ERROR_UNEXPECTED_TOKEN:
				return (unexpectedObject == null ? "Unexpected end of input" : "Unexpected token " + unexpectedObject)
						+ " at position " + position + ".";
			case ERROR_UNEXPECTED_EXCEPTION:
				return "Unexpected or missing JSON structure" + (position >= 0 ? " at position " + position : "") + ".";
			default:
				return "Unknown error at position " + position + ".";
			}
		}
	}
}
