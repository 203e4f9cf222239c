/*
 * Holds one JavaScript agent build, identified by version, feature hash and the prepend-core flag,
 * and hands out its bytes as fetched from the native UEM layer. getBytes first asks
 * getBytesInternal for the raw bytes and then passes them through IOUtils.gzip. The minified bytes
 * are kept in jsAgentMinified when both minified and cached are set, and the compressed copy is
 * kept in jsAgentMinifiedZipped when zipped is also set. A failed or empty native fetch is
 * represented by the shared EMPTY array, which getBytes detects by reference in order to flag the
 * missing agent in the health check.
 */
package com.dynatrace.agent.introspection.uem.jsagent;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;

import java.io.IOException;

public final class JavaScriptAgentBinary {

	/**
	 * Sentinel compared by identity (==) in getBytes, so the missing-agent path fires only when
	 * this exact instance is returned, not for some other empty array.
	 */
	static final byte[] EMPTY = new byte[0];

	private final long version;
	private final String featureHash;
	private final boolean prependJsAgentCore;

	/**
	 * null means not fetched yet, and EMPTY means the fetch returned nothing.
	 */
	private byte[] jsAgentMinified = null;
	private byte[] jsAgentMinifiedZipped = null;

	public JavaScriptAgentBinary(long version, String featureHash, ApplicationConfiguration appConfig, UemConfiguration uemConfig, boolean logDebug) {
		this.version = version;
		this.featureHash = featureHash;
		if (appConfig != null) {
			this.prependJsAgentCore = appConfig.prependJsAgentCore;
		} else {
			// Fallback to the default application's flag, so uemConfig must be non-null whenever
			// appConfig is null.
			this.prependJsAgentCore = uemConfig.getDefaultApplicationConfiguration().prependJsAgentCore;
		}

		if (logDebug) {
			Logger.logDebugF("uem       ", "new JavaScriptAgentBinary; version: %d, featureHash: %s, prependCore: %b", version,
					featureHash, this.prependJsAgentCore);
		}
	}

	public final long getVersion() {
		return version;
	}

	public final String getFeatureHash() {
		return featureHash;
	}

	private boolean getPrependJsAgentCore() {
		return prependJsAgentCore;
	}

	/**
	 * Combines the fields like a standard 31-based hashCode: version folds its high and low halves
	 * with XOR, a null featureHash counts as 0, and the flag counts as 1231 or 1237. Example:
	 * version 1, null hash, true gives 31+1=32, then 31*32=992, then 31*992+1231=31983.
	 */
	public static Integer key(long version, String featureHash, boolean prependJsAgentCore) {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + (int) (version ^ (version >>> 32));
		result = (prime * result) + ((featureHash == null) ? 0 : featureHash.hashCode());
		result = (prime * result) + (prependJsAgentCore ? 1231 : 1237);
		return result;
	}

	public final byte[] getBytes(boolean minified, boolean cached, boolean zipped, HealthCheckInfo healthCheckInfo) {
		byte[] ret = getBytesInternal(minified, cached, healthCheckInfo.isDebugLogEnabled());
		// Identity check against the sentinel that getBytesInternal returns for null or empty
		// native results.
		if (ret == EMPTY) {
			healthCheckInfo.setHealthCheckResult(HealthCheckResult.JS_AGENT_MISSING);
			return EMPTY;
		}
		try {
			if (minified && cached && zipped) {
				// keep the zipped result so it is only compressed once
				if (jsAgentMinifiedZipped == null) {
					jsAgentMinifiedZipped = IOUtils.gzip(ret, zipped);
				}
				ret = jsAgentMinifiedZipped;
			} else {
				// Every combination other than minified, cached and zipped runs through gzip again
				// on each call.
				ret = IOUtils.gzip(ret, zipped);
			}
		} catch (IOException ex) {
			Logger.logException(Logger.LogLevel.WARNING, "uem       ", "JavaScriptAgentBinary.getBytes", ex);
			Logger.log(Logger.LogLevel.SEVERE, "uem       ", String.format("error zipping JavaScriptAgent. version: %d, featureHash: %s, minified: %b, cached: %b, zipped: %b", getVersion(), getFeatureHash(), minified, cached, zipped));
			// A zipping failure yields EMPTY but leaves the health check result unchanged, unlike
			// a missing agent.
			ret = EMPTY;
		}

		return ret;
	}

	private byte[] getBytesInternal(boolean minified, boolean cached, boolean logDebug) {
		// Only this combination reads and fills the per-instance cache.
		if (minified && cached) {
			if (jsAgentMinified == null) {
				if (logDebug) {
					Logger.logDebugF("uem       ", "fetch js agent binaries from native (cached: %b, minified: %b, version: %d, featureHash: %s)", cached, minified, getVersion(), getFeatureHash());
				}
				jsAgentMinified = Agent.getUemNative().getJavaScriptAgentMulti(
						getVersion(),
						getFeatureHash(),
						minified,
						getPrependJsAgentCore());
				if (jsAgentMinified == null || jsAgentMinified.length == 0) {
					// mark with EMPTY in order to avoid fetch again..
					if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
						Logger.log(Logger.LogLevel.WARNING, "uem       ",
								String.format("Did not fetch any js agent binaries from native. version: %d, featureHash: %s, minfied: %b",
										getVersion(), getFeatureHash(), minified));
					}
					jsAgentMinified = EMPTY;
				}
			}
			return jsAgentMinified;
		} else {
			if (logDebug) {
				Logger.logDebugF("uem       ", "fetch js agent binaries from native (cached: %b, minified: %b, version: %d, featureHash: %s)", cached, minified, getVersion(), getFeatureHash());
			}
			byte[] ret = Agent.getUemNative().getJavaScriptAgentMulti(
					getVersion(),
					getFeatureHash(),
					minified,
					getPrependJsAgentCore());
			// The uncached path stores nothing and maps null or empty results to the shared
			// sentinel, so the identity check in getBytes still works.
			return (ret == null || ret.length == 0) ? EMPTY : ret;
		}
	}
}
