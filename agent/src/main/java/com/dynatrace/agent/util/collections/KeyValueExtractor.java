package com.dynatrace.agent.util.collections;

import java.util.List;
import java.util.Map;

/**
 * Helper class which tries to make a String out of any kind of "compatible"
 * object.
 *
 *
 */
public class KeyValueExtractor {

	public void extract(Object root, KeyValueConsumer consumer) {
	  extract("", root, consumer);
	}

	private void extract(String prefix, Object value, KeyValueConsumer consumer) {
		if (value instanceof Map<?, ?>) {
			final Map<?, ?> map = (Map<?, ?>)value;

			if (map.isEmpty()) {
				// An empty map is reported as "{ }" under its prefix; a non-empty map reports only
				// its entries.
				consumer.accept(prefix, "{ }");
			}

			extractMap(prefix, map, consumer);
		} else if (value instanceof List<?>) {
			final List<?> list = (List<?>)value;

			// The list size is reported first, e.g. prefix "a" with two elements gives "a"="[2]",
			// "a[0]", "a[1]".
			consumer.accept(prefix, "[" + list.size() + "]");

			for (int i = 0; i < list.size(); i++) {
				// List elements are not descended into; a nested map or list becomes its toString.
				consumer.accept(prefix + "[" + i +"]", valueToString(list.get(i)));
			}
		} else {
			consumer.accept(prefix, valueToString(value));
		}
	}

	private void extractMap(String prefix, Map<?, ?> node, KeyValueConsumer consumer) {

		for (Map.Entry<?, ?> entry : node.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			String name;
			// At the root the key alone is used, so names have no leading dot, e.g. "x.y" rather
			// than ".x.y".
			if (prefix.length() == 0) {
				name = keyToString(key);
			} else {
				name = prefix + "." + keyToString(key);
			}
			extract(name, value, consumer);
		}
	}

	/**
	 * Convert a key into a String.
	 *
	 * @param key
	 *            the key
	 * @return the string
	 */
	protected String keyToString(Object key) {
		return String.valueOf(key);
	}

	/**
	 * Convert a value (anything which is not a Map or List and hence a leaf
	 * value from our perspective) into a String.
	 *
	 * @param value
	 *            the value
	 * @return the string
	 */
	protected String valueToString(Object value) {
		return String.valueOf(value);
	}
}
