/*
 * Presents two maps as one read-only map in which the second map overrides the first. Lookups and
 * size query both maps live, while each iteration copies them into a snapshot.
 */
package com.dynatrace.agent.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only view of two maps as one; on keys both maps hold, the second map's value counts.
 * Changes of the underlying maps show through the view.
 */
public class CombinedMapView<K, V> extends AbstractMap<K, V> {

	private final Map<K, V> first;
	private final Map<K, V> second;

	public CombinedMapView(Map<K, V> first, Map<K, V> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public V get(Object key) {
		// Checks containsKey rather than testing for a null result, so a key mapped to null in the
		// second map still hides the first map's value.
		return second.containsKey(key) ? second.get(key) : first.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return second.containsKey(key) || first.containsKey(key);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				// Copying first and then calling putAll(second) keeps the first map's order and
				// puts second-only keys after it. A shared key keeps its first-map position but
				// takes the second map's value.
				Map<K, V> combined = new LinkedHashMap<K, V>(first);
				combined.putAll(second);
				final Iterator<Map.Entry<K, V>> it = combined.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						Map.Entry<K, V> e = it.next();
						return new SimpleImmutableEntry<K, V>(e.getKey(), e.getValue());
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size() {
				int size = second.size();
				for (K key : first.keySet()) {
					if (!second.containsKey(key)) {
						size++;
					}
				}
				return size;
			}
		};
	}
}
