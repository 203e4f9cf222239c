package com.dynatrace.agent.util.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object: a map from names to values, where a value is a String, a Number (Long for
 * integral numbers, Double otherwise), a Boolean, null, a JSONObject or a JSONArray.
 * <p>
 * The query methods return the value under a name only when it has the asked type; a missing or
 * unusable value gives the fallback (or null where there is none).
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	/**
	 * @return the parsed object, or null if the text is not valid JSON or not a JSON object
	 */
	public static JSONObject parse(String jsonString) {
		Object parsed = JSONValue.parse(jsonString);
		// A valid JSON array or scalar also gives null here.
		return parsed instanceof JSONObject ? (JSONObject) parsed : null;
	}

	/**
	 * Casts a value taken from a JSON structure; a value that is not an object throws
	 * ClassCastException.
	 */
	public static JSONObject castJSONObject(Object value) {
		return (JSONObject) value;
	}

	public String queryString(String key) {
		return queryString(key, null);
	}

	public String queryString(String key, String fallback) {
		Object value = get(key);
		// There is no conversion: a Long 4096 under the key gives the fallback, not "4096".
		return value instanceof String ? (String) value : fallback;
	}

	public boolean queryBoolean(String key) {
		return queryBoolean(key, false);
	}

	public boolean queryBoolean(String key, boolean fallback) {
		Object value = get(key);
		// Only a parsed JSON boolean counts; the string "true" gives the fallback.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
	}

	public Number queryNumber(String key) {
		return queryNumber(key, null);
	}

	public Number queryNumber(String key, Number fallback) {
		Object value = get(key);
		return value instanceof Number ? (Number) value : fallback;
	}

	/**
	 * @return the constant whose name is the string value, or the fallback if the value is
	 *         missing, not a string or no constant's name
	 */
	public <E extends Enum<E>> E queryEnum(String key, Class<E> enumClass, E fallback) {
		Object value = get(key);
		if (value instanceof String) {
			try {
				// The constant name must match exactly, case included: "on" does not find ON.
				return Enum.valueOf(enumClass, (String) value);
			} catch (IllegalArgumentException e) {
				return fallback;
			}
		}
		return fallback;
	}

	public JSONObject queryJSONObject(String key) {
		Object value = get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray queryJSONArray(String key) {
		Object value = get(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public List<Object> queryList(String key) {
		// Returns the stored array itself, so changes to the list change this object.
		return queryJSONArray(key);
	}

	/**
	 * @return the array of numbers under the key as bytes, or null if it is missing or not an
	 *         array of numbers
	 */
	public byte[] queryByteArray(String key) {
		JSONArray array = queryJSONArray(key);
		if (array == null) {
			return null;
		}
		byte[] result = new byte[array.size()];
		for (int i = 0; i < result.length; i++) {
			Object element = array.get(i);
			// One element that is not a number voids the whole array.
			if (!(element instanceof Number)) {
				return null;
			}
			// byteValue keeps the low 8 bits: 200 becomes -56, 256 becomes 0, and 1.9 becomes 1.
			result[i] = ((Number) element).byteValue();
		}
		return result;
	}

	/**
	 * @return the object under the key as a map of strings, or the fallback if it is missing, not
	 *         an object or has a value that is not a string
	 */
	public Map<String, String> queryStringMap(String key, Map<String, String> fallback) {
		JSONObject object = queryJSONObject(key);
		if (object == null) {
			return fallback;
		}
		// An empty object gives an empty map, not the fallback. Key order is not kept.
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : object.entrySet()) {
			if (!(entry.getValue() instanceof String)) {
				return fallback;
			}
			result.put(entry.getKey(), (String) entry.getValue());
		}
		return result;
	}

	public String toJSONString() {
		return toJSONString(this);
	}

	public void writeJSONString(Writer out) throws IOException {
		JSONValue.writeJSONString(this, out);
	}

	public static String toJSONString(Map<?, ?> map) {
		return JSONValue.toJSONString(map);
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * A JSON array.
	 */
	public static class JSONArray extends ArrayList<Object> {

		private static final long serialVersionUID = 1L;

		public JSONArray() {
			super();
		}

		public String toJSONString() {
			return toJSONString(this);
		}

		public static String toJSONString(List<?> list) {
			return JSONValue.toJSONString(list);
		}

		@Override
		public String toString() {
			return toJSONString();
		}
	}

	/**
	 * Parsing and writing of any JSON value.
	 */
	public static final class JSONValue {

		private JSONValue() {
		}

		/**
		 * @return the parsed value, or null if the text is null or not valid JSON
		 */
		public static Object parse(String jsonString) {
			if (jsonString == null) {
				return null;
			}
			try {
				return new JSONParser().parse(jsonString);
			} catch (JSONParser.ParseException e) {
				return null;
			}
		}

		public static String toJSONString(Object value) {
			StringWriter writer = new StringWriter();
			try {
				writeJSONString(value, writer);
			} catch (IOException e) {
				// a StringWriter does not throw
			}
			return writer.toString();
		}

		/**
		 * Writes maps as objects, lists, collections and arrays as arrays, strings quoted, numbers
		 * and booleans as they are (non-finite doubles as null), and any other object as the
		 * string of its toString().
		 */
		public static void writeJSONString(Object value, Writer out) throws IOException {
			if (value == null) {
				out.write("null");
			} else if (value instanceof String) {
				writeString((String) value, out);
			} else if (value instanceof Double && (((Double) value).isInfinite() || ((Double) value).isNaN())
					|| value instanceof Float && (((Float) value).isInfinite() || ((Float) value).isNaN())) {
				// JSON has no literal for infinity or NaN, so these are written as null and read
				// back as null.
				out.write("null");
			} else if (value instanceof Number || value instanceof Boolean) {
				// Checked after the non-finite test, so only finite numbers reach toString.
				out.write(value.toString());
			} else if (value instanceof Map) {
				out.write('{');
				boolean first = true;
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					if (!first) {
						out.write(',');
					}
					first = false;
					// Keys are written through String.valueOf, so a null key becomes the string
					// "null", and two keys with the same text give a duplicate name.
					writeString(String.valueOf(entry.getKey()), out);
					out.write(':');
					writeJSONString(entry.getValue(), out);
				}
				out.write('}');
			} else if (value instanceof Collection) {
				// Collections are tested before arrays. Primitive arrays are read element by
				// element through reflection below.
				out.write('[');
				Iterator<?> it = ((Collection<?>) value).iterator();
				while (it.hasNext()) {
					writeJSONString(it.next(), out);
					if (it.hasNext()) {
						out.write(',');
					}
				}
				out.write(']');
			} else if (value.getClass().isArray()) {
				out.write('[');
				int length = Array.getLength(value);
				for (int i = 0; i < length; i++) {
					if (i > 0) {
						out.write(',');
					}
					writeJSONString(Array.get(value, i), out);
				}
				out.write(']');
			} else {
				// Other objects become a JSON string of their toString(), so they read back as
				// String, not as their own type.
				writeString(value.toString(), out);
			}
		}

		private static void writeString(String s, Writer out) throws IOException {
			out.write('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				// The slash is not escaped; the parser accepts it either way.
				case '"':
					out.write("\\\"");
					break;
				case '\\':
					out.write("\\\\");
					break;
				case '\b':
					out.write("\\b");
					break;
				case '\f':
					out.write("\\f");
					break;
				case '\n':
					out.write("\\n");
					break;
				case '\r':
					out.write("\\r");
					break;
				case '\t':
					out.write("\\t");
					break;
				default:
					// Control characters, 0x7F to 0x9F and 0x2000 to 0x20FF are written as a
					// unicode escape with four upper-case hex digits after the u.
					if (c < 0x20 || (c >= '\u007f' && c <= '\u009f') || (c >= '\u2000' && c <= '\u20ff')) {
						String hex = Integer.toHexString(c);
						out.write("\\u");
						// Pads the hex to four digits: 0x1 gives 0001, and 0x2028 stays 2028.
						for (int k = hex.length(); k < 4; k++) {
							out.write('0');
						}
						out.write(hex.toUpperCase());
					} else {
						out.write(c);
					}
				}
			}
			out.write('"');
		}
	}
}
