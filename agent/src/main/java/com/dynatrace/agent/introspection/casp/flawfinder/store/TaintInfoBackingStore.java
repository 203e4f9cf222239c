/*
 * Keeps TaintInfo for objects keyed by identity rather than equals, and holds each key only
 * weakly. Entries live in a ConcurrentHashMap whose keys are IdentityWeakReference instances
 * registered with one shared ReferenceQueue; each put first reaps references the collector has
 * enqueued. Lookups wrap the object in a LookupKey, which matches a stored reference by identity
 * without creating a new weak reference. When the option allows it, 256 counters bucketed by
 * char[] length let get skip the map when the relevant bucket is zero.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.Statistics;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

public final class TaintInfoBackingStore {
    private static final boolean ENABLE_COUNT_PER_ARRAY_LENGTH = !AgentOptions.optionFlawFinderDisableTrackCountPerArrayLengthJava;
    /**
     * char[] lengths 1 to 255 each get their own bucket; bucket 0 is shared by empty char[],
     * char[] of 256 or more, and every other key type.
     */
    private static final int NUM_COUNTERS = 256;

    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    private final ConcurrentHashMap<IdentityWeakReference, TaintInfo> backingStore = new ConcurrentHashMap<>();

    /**
     * Null when counting is disabled; isEmpty then falls back to asking whether the whole map is
     * empty.
     */
    private final AtomicIntegerArray countPerArrayLength;

    public TaintInfoBackingStore() {
        if (ENABLE_COUNT_PER_ARRAY_LENGTH) {
            this.countPerArrayLength = new AtomicIntegerArray(NUM_COUNTERS);
        } else {
            this.countPerArrayLength = null;
        }
    }

    private static final boolean ENABLE_MAP_SIZE_LOGGING = DebugFlags.debugFlawFinderTaintStoreSizeJava;
    private static final boolean ENABLE_ACCESS_STATISTICS = DebugFlags.debugFlawFinderTaintStoreStatisticsJava;

    public TaintInfo get(Object key) {
        if (ENABLE_ACCESS_STATISTICS) {
            Class<?> klass = key.getClass();
            if (klass == char[].class)
                Statistics.countWithStack("TaintInfoBackingStore.get(char[", ((char[])key).length, "])");
            else if (klass == byte[].class)
                Statistics.countWithStack("TaintInfoBackingStore.get(byte[", ((byte[])key).length, "])");
            else
                Statistics.countWithStack("TaintInfoBackingStore.get(", klass.getName(), ")");
        }

        // For a 10-char array only bucket 10 is consulted, so a store holding only 300-char arrays
        // (bucket 0) answers null without hashing.
        if (isEmpty(key))
            return null;
        // LookupKey is a short-lived key that is never stored; its equals accepts a stored
        // IdentityWeakReference and compares referents with ==.
        return backingStore.get(new LookupKey(key));
    }

    private boolean isEmpty(Object key) {
        if (ENABLE_COUNT_PER_ARRAY_LENGTH && countPerArrayLength !=null) {
            int counterIndex = 0;
            if (key.getClass() == char[].class) {
                char[] arrayKey = (char[])key;
                int arrayLength = arrayKey.length;
                if (arrayLength < NUM_COUNTERS)
                    counterIndex = arrayLength;
            }
            return countPerArrayLength.get(counterIndex) == 0;
        }
        else {
            return backingStore.isEmpty();
        }
    }

    public void put(Object key, TaintInfo value) {
        if (ENABLE_MAP_SIZE_LOGGING) {
            int sizeBeforeReap = backingStore.size();
            // Reaping happens only on writes; get never reaps, so collected entries stay in the
            // map until the next put.
            reap();
            int sizeAfterReap = backingStore.size();
            // Logs only when reaping removed more than 10 percent, e.g. 1000 entries shrinking
            // below 900.
            if (sizeAfterReap < (90 * sizeBeforeReap) / 100) {
                Logger.logDebug("flawfinder", "WeakReference count: " + sizeBeforeReap + " -> " + sizeAfterReap);
            }
        }
        else {
            reap();
        }
        if (ENABLE_ACCESS_STATISTICS) {
            Class<?> klass = key.getClass();
            if (klass == char[].class)
                Statistics.countWithStack("TaintInfoBackingStore.put(char[", ((char[])key).length, "])");
            else if (klass == byte[].class)
                Statistics.countWithStack("TaintInfoBackingStore.put(byte[", ((byte[])key).length, "])");
            else
                Statistics.countWithStack("TaintInfoBackingStore.put(", klass.getName(), ")");
        }
        if (ENABLE_COUNT_PER_ARRAY_LENGTH && countPerArrayLength != null) {
            int counterIndex = 0;
            if (key.getClass() == char[].class) {
                char[] arrayKey = (char[])key;
                if (arrayKey.length < NUM_COUNTERS)
                    counterIndex = arrayKey.length;
            }

            // The key carries its bucket so reap can decrement the same counter after the referent
            // is collected and its length can no longer be read.
            IdentityWeakReference backingStoreKey = new IdentityWeakReference(key, counterIndex, queue);
            // A null value means untaint: the entry is removed, and the bucket drops only if a
            // mapping existed.
            if (value == null) {
                TaintInfo prevTaintInfo = backingStore.remove(backingStoreKey);
                if (prevTaintInfo != null) {
                    countPerArrayLength.decrementAndGet(counterIndex);
                }
            } else {
                TaintInfo prevTaintInfo = backingStore.put(backingStoreKey, value);
                // Only a new mapping increments the bucket; replacing an existing TaintInfo leaves
                // the count unchanged.
                if (prevTaintInfo == null) {
                    countPerArrayLength.incrementAndGet(counterIndex);
                }
            }
        }
        else {
            // -1 means no bucket; reap reads counterIndex only when counting is enabled, so it is
            // never used as an index.
            IdentityWeakReference backingStoreKey = new IdentityWeakReference(key, -1, queue);
            if (value == null)
                backingStore.remove(backingStoreKey);
            else
                backingStore.put(backingStoreKey, value);
        }
    }

    public int size() {
        return backingStore.size();
    }

    public void clear() {
        backingStore.clear();
    }

    private void reap() {
        // poll does not block, so reap returns at once when nothing has been collected.
        IdentityWeakReference zombie = (IdentityWeakReference) queue.poll();

        while (zombie != null) {
            if (ENABLE_COUNT_PER_ARRAY_LENGTH && countPerArrayLength != null) {
                countPerArrayLength.decrementAndGet(zombie.counterIndex);
            }
            // The enqueued reference is already cleared, so it is found through its cached hash
            // and the this == o check in equals.
            backingStore.remove(zombie);
            zombie = (IdentityWeakReference) queue.poll();
        }
    }

    private static class LookupKey {
        private final Object obj;
        private final int hash;

        LookupKey(Object obj) {
            this.obj = obj;
            this.hash = System.identityHashCode(obj);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if ((o == null) || (o.getClass() != IdentityWeakReference.class))
                return false;
            IdentityWeakReference ref = (IdentityWeakReference) o;
            return this.obj == ref.get();
        }
    }

    private static class IdentityWeakReference extends WeakReference<Object> {

        private final int hash;
        private final int counterIndex;

        IdentityWeakReference(Object obj, int counterIndex, ReferenceQueue<Object> queue) {
            super(obj, queue);
            // The identity hash is captured now because it cannot be recomputed once the referent
            // is cleared, yet the map still needs it to remove the entry.
            hash = System.identityHashCode(obj);
            this.counterIndex = counterIndex;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if ((o == null) || (o.getClass() != IdentityWeakReference.class))
                return false;
            IdentityWeakReference ref = (IdentityWeakReference) o;
            // Comparing referents by identity lets a fresh reference built in put match the stored
            // one for the same live object.
            return this.get() == ref.get();
        }
    }
}
