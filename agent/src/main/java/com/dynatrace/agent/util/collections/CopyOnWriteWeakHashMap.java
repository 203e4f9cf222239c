package com.dynatrace.agent.util.collections;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Extension to {@link CopyOnWriteMap} that uses a {@link WeakHashMap}.
 *
 */
public final class CopyOnWriteWeakHashMap<K, V> extends CopyOnWriteMap<K, V> {

	@Override
	protected Map<K, V> createDelegate() {
		// Keys are held weakly, so entries may vanish from the current copy once a key is
		// collected.
		return new WeakHashMap<K, V>();
	}

}
