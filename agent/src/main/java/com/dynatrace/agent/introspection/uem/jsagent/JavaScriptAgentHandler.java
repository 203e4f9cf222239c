/*
 * Serves JavaScript agent bytes by keeping JavaScriptAgentBinary objects in an LRU cache of
 * capacity 30. The cache key is built from version, feature hash and the application's
 * prepend-core flag; a miss creates and stores a new binary, and every request then delegates to
 * that binary's getBytes. cachingEnabled is passed on as the cached argument, so when it is off
 * the binaries stay in the map but fetch fresh bytes each time. The handler also records the known
 * agent versions for hasVersion. A new non-null version list, or any configuration change, clears
 * the cache.
 */
package com.dynatrace.agent.introspection.uem.jsagent;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;

public class JavaScriptAgentHandler implements Reference.ReferenceChangeListener<UemConfiguration> {

	private static final int CAPACITY = 30;

	public static final long JS_AGENT_VERSION_INVALID = -1L;

	private final LRUCache<Integer, JavaScriptAgentBinary> javaScriptAgentCache;
	private boolean cachingEnabled = true;
	private long[] versions = null;

	public JavaScriptAgentHandler() {
		javaScriptAgentCache = new LRUCache<Integer, JavaScriptAgentBinary>(CAPACITY);
	}

	public void setCachingEnabled(boolean cachingEnabled) {
		this.cachingEnabled = cachingEnabled;
	}

	/**
	 * Both getters lock the handler, so the lookup and put for one key are not interleaved between
	 * two such calls.
	 */
	public synchronized byte[] getJavaScriptAgent(long version, String featureHash, boolean minified, boolean gzipped, UemConfiguration uemConfig, UemAttribute uemAttribute) {
		return getJavaScriptAgent(version, featureHash, minified, gzipped, uemAttribute.healthCheckInfo(), uemAttribute.getApplication(), uemConfig);
	}

	public synchronized byte[] getJavaScriptAgent(long version, String featureHash, boolean minified, boolean gzipped, HealthCheckInfo healthCheckInfo, ApplicationConfiguration appConfig,
			UemConfiguration uemConfig) {
		// The -1 sentinel short-circuits without touching the cache or the health check.
		if (version == JS_AGENT_VERSION_INVALID) {
			return JavaScriptAgentBinary.EMPTY;
		}

		// null is normalized before it is used for both the key and the stored binary.
		featureHash = StringUtils.nullToEmpty(featureHash);
		// appConfig must be non-null here because the key reads its prependJsAgentCore directly.
		Integer key = key(version, featureHash, appConfig);
		JavaScriptAgentBinary binary = javaScriptAgentCache.get(key);
		if (binary == null) {
			binary = new JavaScriptAgentBinary(version, featureHash, appConfig, uemConfig, healthCheckInfo.isDebugLogEnabled());
			javaScriptAgentCache.put(key, binary);
		}

		return binary.getBytes(minified, cachingEnabled, gzipped, healthCheckInfo);
	}

	public void notifyJSAgentVersionsChanged(long[] newVersions) {
		versions = newVersions;

		// versions is still set to null first, so afterwards hasVersion returns false for every
		// version.
		if (newVersions == null) {
			// don't clear cache!
			return;
		}

		if (Logger.isLoggable(Logger.LogLevel.INFO)) {
			Logger.log(Logger.LogLevel.INFO, "uem       ",
					String.format("new JS agent versions retrieved: %s. Clearing cache.",
							StringUtils.join(newVersions, ", ")));
		}

		// we need to clear this, since a version is removed/added..
		// -> all cached JavaScriptAgentBinarys need to be recreated.
		javaScriptAgentCache.clear();
	}

	@Override
	public void onReferenceChanged(UemConfiguration newUemConfiguration) {
		// A null configuration keeps the previous caching flag, but the cache is still cleared.
		if (newUemConfiguration != null) {
			cachingEnabled = newUemConfiguration.isJavaScriptAgentCacheEnabled();
		}
		javaScriptAgentCache.clear();
	}

	private static Integer key(long version, String featureHash, ApplicationConfiguration appConfig) {
		return JavaScriptAgentBinary.key(version, featureHash, appConfig.prependJsAgentCore);
	}

	/**
	 * Linear scan that returns false until a version list has been received.
	 */
	public boolean hasVersion(long version) {
		if (versions == null) {
			return false;
		}

		for (long curVersion : versions) {
			if (curVersion == version) {
				return true;
			}
		}

		return false;
	}

	public long[] getVersions() {
		return versions;
	}
}
