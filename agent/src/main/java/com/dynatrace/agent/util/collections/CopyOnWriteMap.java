package com.dynatrace.agent.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe Map based on copy-on-write behavior.
 * <p>
 * This is an abstract class that you need to extend and implement a factory
 * method which returns the Map implementation you want to use internally
 * (typically a {@link HashMap} or {@link WeakHashMap}).
 * <p>
 * This implementation uses synchronization (on itself) for all write
 * operations. Read operations and collection views use the internal delegate
 * variable, so there is no overhead of synchronization for reading.
 * State stored in delegate is never modifying, but it can be reassigned (with another Map instance).
 * <p>
 * This class is useful really if your data does not change very often or if
 * performance under contention is not critical.
 *
 * @param <K>
 *            key of map
 * @param <V>
 *            value of map
 */
public abstract class CopyOnWriteMap<K, V> implements Map<K, V> {
    // The field is volatile so that a swapped map, which is fully prepared
    // before assignment, is visible in other threads.
    volatile Map<K, V> delegate = Collections.emptyMap();

    /**
     * Return the Map delegate to which the actual data are stored. The method
     * is called every time that Map needs to be initialized (not only once).
     *
     * @return return the Map delegate to which the actual data are stored
     */
    protected abstract Map<K, V> createDelegate();

    /**
     * Initialize map from backing delegate and put existing data to it.
     */
    private Map<K, V> createCopy() {
        Map<K, V> newMap = createDelegate();
        // Every write copies the whole map, so a write costs time proportional to the current
        // size.
        newMap.putAll(delegate);
        return newMap;
    }

    /**
     * Put operation based on copy-on-write approach.
     */
    public final synchronized V put(K key, V value) {
        Map<K, V> newMap = createCopy();
        V ret = newMap.put(key, value);
        // The new map is filled completely before it is published, so readers never see a
        // half-built map.
        delegate = newMap;
        return ret;
    }

    /**
     * Put all operation based on copy-on-write approach.
     */
    public final synchronized void putAll(Map<? extends K, ? extends V> newData) {
        Map<K, V> newMap = createCopy();
        newMap.putAll(newData);
        delegate = newMap;
    }

    /**
     * Remove operation that uses copy-on-write.
     * Returns the value previously associated with the key.
     */
    public final synchronized V remove(Object key) {
        Map<K, V> newMap = createCopy();
        V ret = newMap.remove(key);
        delegate = newMap;
        return ret;
    }

    /**
     * Clear state. Sets the delegate to empty instance.
     */
    public final synchronized void clear() {
        // Entries put after clear go into a fresh delegate from createCopy, not into this shared
        // empty map.
        delegate = Collections.emptyMap();
    }

    // Do not synchronize these methods, as they use internal immutable delegate
    // variable. It can't be modified by other methods, but after some
    // modifications
    // by Map methods, just a new instance is assigned. This write action is
    // atomic itself by nature of JVM.
    public final int size() {
		return delegate.size();
	}

    public final boolean isEmpty() {
    	return delegate.isEmpty();
    }

    public final boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    public final boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    public final V get(Object key) {
        return delegate.get(key);
    }

    public final Set<K> keySet() {
        // Views reflect the delegate at call time and do not see later writes; wrapping blocks
        // changes through the views.
        return Collections.unmodifiableSet(delegate.keySet());
    }

    public final Collection<V> values() {
        return Collections.unmodifiableCollection(delegate.values());
    }

    public final Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableSet(delegate.entrySet());
    }

    @Override
    public String toString() {
    	final StringBuilder buffer = new StringBuilder();
    	buffer.append("CopyOnWriteMap [delegate=").append(delegate).append("]");
    	return buffer.toString();
    }

}
