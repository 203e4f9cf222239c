package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.collections.CopyOnWriteWeakHashMap;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Caches values per class
 * 
 * @param <T> type of the value to cache
 */
public abstract class ClassValue<T> {
	static final Object NULL_SENTINEL = new Object() {
		@Override
		public String toString() {
			return "<NULL>";
		}
	};

	private final ClassValueAccessInterface<T> access;
	private final T nullValue;
	private final Object lock = new Object();
	/**
	 * Values are held through WeakReference, so a cached value can be collected and then
	 * recomputed by initialize.
	 */
	final Map<Class<?>, WeakReference<T>> values = new CopyOnWriteWeakHashMap<Class<?>, WeakReference<T>>();

	/**
	 * Constructor sets 'nullValue' to null
	 */
	protected ClassValue() {
		this(null);
	}
	
	/**
	 * @param nullValue value to return when class' value is null
	 */
	protected ClassValue(T nullValue) {
		this(ClassValueAccess.<T> getInstance(), nullValue);
	}

	protected ClassValue(ClassValueAccessInterface<T> access, T nullValue) {
		this.access = access;
		this.nullValue = nullValue;
	}

	/**
	 * Values are read first without the lock. Only the publish step is locked, so initialize may
	 * run concurrently for the same class.
	 */
	private T doGet(final Class<?> cls) {
		T value = access.get(cls, this);
		// The sentinel caches a failed lookup so initialize is not retried, and it maps to
		// nullValue.
		if (value == NULL_SENTINEL) {
			return nullValue;
		} else if (value != null) {
			return value;
		}

		try {
			value = initialize(cls);
		} catch (Exception e) {
			// A failed initialize is logged and cached as absent. It is not retried until remove
			// is called.
			Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Exception getting ClassValue for " + cls, e);
			return putNullSentinel(cls);
		}

		if (value == null) {
			return putNullSentinel(cls);
		}

		synchronized (lock) {
			// Re-checks under the lock so the first value published wins and every caller sees the
			// same instance.
			final T cachedValue = access.get(cls, this);
			if (cachedValue == NULL_SENTINEL) {
				return nullValue;
			} else if (cachedValue != null) {
				return cachedValue;
			}

			access.put(cls, this, value);
			return value;
		}
	}

	@SuppressWarnings("unchecked")
	private T putNullSentinel(final Class<?> cls) {
		access.put(cls, this, (T)NULL_SENTINEL);
		return nullValue;
	}

	protected abstract T initialize(Class<?> cls);

	/**
	 * @param cls class to get value for
	 * @return value for the class.
	 */
	public T get(final Class<?> cls) {
		return doGet(cls);
	}

	/**
	 * Removes the cached values for this class
	 * 
	 * @param cls class to remove values from
	 */
	public void remove(final Class<?> cls) {
		access.remove(cls, this);
	}
}
