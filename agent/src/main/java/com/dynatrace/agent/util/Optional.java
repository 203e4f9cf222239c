package com.dynatrace.agent.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

	/**
	 * The only empty instance. A null value means absent, which is why of rejects null.
	 */
	private static final Optional<?> EMPTY = new Optional<Object>(null);

	private final T value;

	private Optional(T value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<T> empty() {
		// The cast is sound because the shared instance holds no value of any type.
		return (Optional<T>) EMPTY;
	}

	/**
	 * @throws NullPointerException if the value is {@code null}
	 */
	public static <T> Optional<T> of(T value) {
		return new Optional<T>(Objects.checkNotNull(value));
	}

	public boolean isEmpty() {
		return value == null;
	}

	/**
	 * @throws NoSuchElementException if there is no value
	 */
	public T get() {
		if (value == null) {
			throw new NoSuchElementException("No value present");
		}
		return value;
	}
}
