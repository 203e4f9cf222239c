/*
 * Helpers that summarize batch contents and name requests that carry no query text.
 */
package com.dynatrace.agent.introspection.cql;

import java.util.List;

final class CqlUtils {

	/**
	 * Compares string forms and counts the first entry itself; [A, A, B] gives 2, and a null or
	 * empty list gives 0.
	 */
	static int countEqualToFirst(List<?> list) {

		if (list == null || list.isEmpty()) {
			return 0;
		}

		int n = 1;
		int size = list.size();
		String first = asString(list.get(0));
		for (int i = 1; i < size; i++) {
			String query = asString(list.get(i));

			if (eq(first, query)) {
				n++;
			}
		}

		return n;
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	private static boolean eq(Object a, Object b) {
		// Null entries match only null entries.
		return (a == null) ? (b == null) : (a.equals(b));
	}

	static String requestMessageToString(Object requestMessage) {
		// simple class name in upper case
		return requestMessage.getClass().getSimpleName().toUpperCase();
	}
}
