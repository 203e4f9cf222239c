package com.dynatrace.agent.util.collections;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Extension to {@link CopyOnWriteMap} that uses an {@link IdentityHashMap}.
 *
 */
public final class CopyOnWriteIdentityHashMap<K, V> extends CopyOnWriteMap<K, V> {

	@Override
	protected Map<K, V> createDelegate() {
		// Keys compare by reference, not by equals.
		return new IdentityHashMap<K, V>();
	}

}
