package com.dynatrace.agent.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension to {@link CopyOnWriteMap} that uses a {@link HashMap}.
 *
 */
public final class CopyOnWriteHashMap<K, V> extends CopyOnWriteMap<K, V> {

	@Override
	protected Map<K, V> createDelegate() {
		// Keys compare by equals and hashCode.
		return new HashMap<K, V>();
	}

}
