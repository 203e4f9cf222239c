/*
 * Maps each command name to a synthetic method id. On the first lookup of a name, it registers the
 * method with the agent under "MongoDB". Later lookups reuse the stored id.
 */
package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.util.collections.CopyOnWriteHashMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Caches the IDs of registered synthetic methods, keyed by command name.
 */
class MethodIdCache {

	private static final Map<String, Long> METHOD_ID_CACHE = new CopyOnWriteHashMap<String, Long>();

	static long getMethodId(@Nonnull String key) {
		Long id = METHOD_ID_CACHE.get(key);
		if (id == null) {
			id = Agent.registerSyntheticMethod("MongoDB", key);
			METHOD_ID_CACHE.put(key, id);
		}
		return id;
	}

}
