package com.dynatrace.agent.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * A new modifiable set of the elements.
	 */
	@SafeVarargs
	public static <T> HashSet<T> newHashSet(T... elements) {
		HashSet<T> set = new HashSet<T>();
		// Duplicates collapse into one element. No elements give an empty set; a null array throws
		// NullPointerException.
		Collections.addAll(set, elements);
		return set;
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	/**
	 * @return the collection, or {@code null} if it is empty
	 */
	public static <C extends Collection<?>> C nullIfEmpty(C collection) {
		// Null and empty both give null, so callers test only for null.
		return collection == null || collection.isEmpty() ? null : collection;
	}

	/**
	 * @return whether some element matches the predicate
	 */
	public static <T> boolean anyOf(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		// A null iterable throws NullPointerException. An empty one gives false, so noneOf gives
		// true for it.
		for (T element : elements) {
			if (predicate.matches(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether no element matches the predicate
	 */
	public static <T> boolean noneOf(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		return !anyOf(elements, predicate);
	}
}
