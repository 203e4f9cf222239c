package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.Reference;

/**
 * This class represents a handler to lookup top private domains and caches already looked up domains in an LRU cache.
 */
public class TopPrivateDomainHandler implements Reference.ReferenceChangeListener<UemConfiguration> {
	/**
	 * Marker cached for hosts with no result, compared by identity so a real domain string never
	 * maps to null.
	 */
	private static final String NOT_FOUND = "NOT_FOUND";
	private static final int LRU_CACHE_MAX_SIZE = 50;
	private static TopPrivateDomainHandler instance = null;
	private final LRUCache<String, String> lruCache = new LRUCache<String, String>(LRU_CACHE_MAX_SIZE);
	
	private TopPrivateDomainHandler() {		
	}

	/**
	 * Lazy holder: the instance is created and registered as a config listener on first access.
	 */
	public static TopPrivateDomainHandler instance() {
		if (instance == null) {
			instance = InstanceHolder.HANDLER_INSTANCE;
		}
		return instance;
	}
	
	private static final class InstanceHolder {
		private static final TopPrivateDomainHandler HANDLER_INSTANCE;
		static {
			HANDLER_INSTANCE = new TopPrivateDomainHandler();
			UemConfigurationManager.instance().addUemConfigurationListener(HANDLER_INSTANCE);
		}
	}
	

	/**
	 * Looks for the cache and might query the native lib for the top private domain of a given host and returns it. This method is threadsafe.
	 *
	 * @param host
	 * @param isDebug boolean flag to enable or disable debug output
	 * @return the top private domain as string. This value is <tt>null</tt> if none could be found.
	 */
	public String getTopPrivateDomain(String host, boolean isDebug)
	{
		String ret;		
		// The cache is not thread-safe by itself; lookup and insert happen under one lock, so
		// concurrent misses for a host query the native code only once.
		synchronized (lruCache) {
			String result = lruCache.get(host);
			
			// if not found otherwise, perform domain lookup
			if (result == null) {
				if (isDebug) {
					Logger.logDebugF("uem       ", "no entry for topPrivateDomain '%s' in cache. performing lookup", host);
				}
				
				// query native lib for top private domain
				result = lookup(host, isDebug);
				if (result == null) {
					// In case native was not able to get domain from a given host.
					// In this situation, to avoid frequent native calls, marks given host as NOT_FOUND in cache.
					result = NOT_FOUND;
					
					if (isDebug) {
						Logger.logDebugF("uem       ", "domain lookup for domain '%s' was not successful. will return null.", host);
					}
				}
				
				lruCache.put(host, result);
			}
				
			// map special result object NOT_FOUND to null
			ret = (result == NOT_FOUND) ? null : result;
			
			if (isDebug) {
				Logger.logDebugF("uem       ", "TopPrivateDomainHandler.getTopPrivateDomain(domain: '%s') ==> '%s'", host, ret);
			}		
		}
		
		return ret;
	}


	/**
	 * Queries the native lib for the given host's top private domain. This way, results can be cached later on.
	 *
	 * @param host
	 * @param isDebug boolean flag to enable or disable debug output
	 * @return found top private domain as String or <tt>null</tt> if none found.
	 */
	String lookup(String host, boolean isDebug) {
		String topPrivateDomain = Agent.getUemNative().getTopPrivateDomain(host);
		if (topPrivateDomain != null) {
			if (isDebug) {
				Logger.logDebugF("uem       ", "determined top private domain '%s' from '%s' (cache miss)", topPrivateDomain, host);
			}
		} else if (isDebug) {
			Logger.logDebugF("uem       ", "no top private domain found for domain '%s' (cache miss)", host);
		}
		
		return topPrivateDomain;
	}


	@Override
	public void onReferenceChanged(UemConfiguration newUemConfiguration) {
		// Any configuration change clears the cache, including the stored NOT_FOUND entries.
		if(UemIntrospectionHelper.isDebug()) {
			Logger.logDebugF("uem       ", "invalidating cache of TopPrivateDomainHandler");
		}
		synchronized (lruCache) {
			lruCache.clear();
		}
	}
}
