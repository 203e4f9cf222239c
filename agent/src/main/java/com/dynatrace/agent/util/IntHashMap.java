package com.dynatrace.agent.util;

import java.util.Collection;

/**
 * Hash map from {@code int} keys to values, without boxing the keys. Not thread-safe.
 */
public class IntHashMap<V> {

	private static final class Entry<V> {
		final int key;
		V value;
		Entry<V> next;

		Entry(int key, V value, Entry<V> next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	/**
	 * Table length is always a power of two (16, 32, ...), which index relies on to mask instead
	 * of taking a remainder.
	 */
	private Entry<V>[] table = newTable(16);
	private int size;

	@SuppressWarnings("unchecked")
	private static <V> Entry<V>[] newTable(int length) {
		return new Entry[length];
	}

	private static int index(int key, int length) {
		// Folds the high 16 bits into the low ones, so keys that differ only high up don't share a
		// bucket. Example: key 0x10000 with length 16 gives h = 0x10001, index 1.
		int h = key ^ (key >>> 16);
		// The mask keeps the index non-negative even for negative keys.
		return h & (length - 1);
	}

	/**
	 * @return the value for the key, or {@code null}
	 */
	public V get(int key) {
		// A stored null value can't be told apart from a missing key.
		for (Entry<V> e = table[index(key, table.length)]; e != null; e = e.next) {
			if (e.key == key) {
				return e.value;
			}
		}
		return null;
	}

	/**
	 * @return the value the key had before, or {@code null}
	 */
	public V put(int key, V value) {
		int i = index(key, table.length);
		for (Entry<V> e = table[i]; e != null; e = e.next) {
			if (e.key == key) {
				V old = e.value;
				e.value = value;
				return old;
			}
		}
		table[i] = new Entry<V>(key, value, table[i]);
		// Grows once more than three quarters full: with 16 buckets, the 13th entry doubles the
		// table to 32. The table never shrinks on remove.
		if (++size > table.length * 3 / 4) {
			resize();
		}
		return null;
	}

	/**
	 * @return the value the key had, or {@code null}
	 */
	public V remove(int key) {
		int i = index(key, table.length);
		Entry<V> prev = null;
		for (Entry<V> e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null) {
					table[i] = e.next;
				} else {
					prev.next = e.next;
				}
				size--;
				return e.value;
			}
		}
		return null;
	}

	public int size() {
		return size;
	}

	/**
	 * Adds all values to the collection.
	 */
	public void appendValuesTo(Collection<? super V> target) {
		// Values come in bucket order, not insertion order.
		for (Entry<V> head : table) {
			for (Entry<V> e = head; e != null; e = e.next) {
				target.add(e.value);
			}
		}
	}

	private void resize() {
		Entry<V>[] newTable = newTable(table.length * 2);
		for (Entry<V> head : table) {
			Entry<V> e = head;
			while (e != null) {
				Entry<V> next = e.next;
				int i = index(e.key, newTable.length);
				// Entries are relinked, not copied; each chain's order may reverse, which lookups
				// don't depend on.
				e.next = newTable[i];
				newTable[i] = e;
				e = next;
			}
		}
		table = newTable;
	}
}
