/*
 * A bounded cache that evicts the least recently accessed entry once it holds more than
 * maxCapacity entries. It is built on an access-ordered LinkedHashMap, and every public operation
 * except getCache locks on that map.
 */
package com.dynatrace.agent.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LRUCache<KEY, VALUE> {
    private final Map<KEY, VALUE> cache;

    @SuppressWarnings("serial")
	public LRUCache(final int maxCapacity) {
        // The true flag orders entries by access, so get and put move an entry to the newest end
        // and removeEldestEntry drops the oldest after each insert.
        cache = new LinkedHashMap<KEY, VALUE>(maxCapacity + 1, 1.0f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<KEY, VALUE> eldest) {
                return size() > maxCapacity;
            }
        };
    }

    public void put(final KEY key, final VALUE value) {
        synchronized (cache) {
            cache.put(key, value);
        }
    }

    public VALUE get(final KEY key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    public boolean containsKey(final KEY key) {
        synchronized (cache) {
            return cache.containsKey(key);
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Returns the backing map itself; code using it directly must lock on it as the other methods
     * do.
     */
    public Map<KEY, VALUE> getCache() {
        return cache;
    }

}
