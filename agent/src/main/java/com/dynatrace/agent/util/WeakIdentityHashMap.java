package com.dynatrace.agent.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map that compares keys by identity ({@code ==}) and holds them weakly: an entry goes away once its key is no longer
 * strongly reachable. Not thread-safe.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

	/** Stands for the {@code null} key, which is held strongly. */
	private static final Object NULL_KEY = new Object();

	private final Map<IdentityWeakReference, V> map = new HashMap<IdentityWeakReference, V>();
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	/**
	 * The hash is taken once at construction, because the referent may be cleared later and the
	 * map must still find the queued reference by its old hash to remove it.
	 */
	private static final class IdentityWeakReference extends WeakReference<Object> {
		private final int hash;

		IdentityWeakReference(Object referent, ReferenceQueue<Object> queue) {
			super(referent, queue);
			hash = System.identityHashCode(referent);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			// A cleared reference equals only itself, which lets expungeStaleEntries remove
			// exactly the stored reference it polled.
			if (this == o) {
				return true;
			}
			if (!(o instanceof IdentityWeakReference)) {
				return false;
			}
			Object referent = get();
			return referent != null && referent == ((IdentityWeakReference) o).get();
		}
	}

	/**
	 * The null key is stored as NULL_KEY, which is static and never cleared, so a null-key entry
	 * stays until it is removed.
	 */
	private static Object maskNull(Object key) {
		return key == null ? NULL_KEY : key;
	}

	private IdentityWeakReference lookupKey(Object key) {
		// Lookup references get no queue, so only stored key references are ever enqueued.
		return new IdentityWeakReference(maskNull(key), null);
	}

	private void expungeStaleEntries() {
		Reference<?> ref;
		while ((ref = queue.poll()) != null) {
			map.remove(ref);
		}
	}

	@Override
	public V get(Object key) {
		expungeStaleEntries();
		return map.get(lookupKey(key));
	}

	@Override
	public boolean containsKey(Object key) {
		expungeStaleEntries();
		return map.containsKey(lookupKey(key));
	}

	@Override
	public V put(K key, V value) {
		expungeStaleEntries();
		IdentityWeakReference lookup = lookupKey(key);
		// When the key is already stored, HashMap.put replaces only the value, so the queued
		// reference stays the key.
		if (map.containsKey(lookup)) {
			return map.put(lookup, value);
		}
		map.put(new IdentityWeakReference(maskNull(key), queue), value);
		return null;
	}

	@Override
	public V remove(Object key) {
		expungeStaleEntries();
		return map.remove(lookupKey(key));
	}

	@Override
	public int size() {
		expungeStaleEntries();
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
		// Drained after clearing so their references are not polled later for entries that no
		// longer exist.
		while (queue.poll() != null) {
			// drop the queued references of the cleared keys
		}
	}

	/**
	 * A snapshot of the entries whose keys are still reachable; setting a value writes through to the map.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expungeStaleEntries();
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (final Map.Entry<IdentityWeakReference, V> e : map.entrySet()) {
			Object key = e.getKey().get();
			if (key != null) {
				@SuppressWarnings("unchecked")
				K k = key == NULL_KEY ? null : (K) key;
				entries.add(new SimpleEntry<K, V>(k, e.getValue()) {
					private static final long serialVersionUID = 1L;

					@Override
					public V setValue(V value) {
						super.setValue(value);
						// Updates both the snapshot entry and the map, and returns the value the
						// map held.
						return e.setValue(value);
					}
				});
			}
		}
		return entries;
	}
}
