/*
 * Builds the JavaScript bootstrap snippet for an application by fetching the bootstrapper template
 * module from native, replacing its #...# placeholders with application and configuration values,
 * and optionally gzipping the result. getAssembledJsAgentBootstrapper resolves the application by
 * bootstrap id and falls back to the default application. The private overload then serves from
 * one of two LRU caches keyed by the application's own bootstrap id, one for gzipped output and
 * one for plain output. Debug bootstrappers are always assembled fresh. As a listener on the
 * UemConfiguration reference, it empties both caches on every configuration change, so snippets
 * built from an earlier configuration are dropped.
 */
package com.dynatrace.agent.introspection.uem.jsagent;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.AgentOptionsBuilder;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;

import java.io.IOException;

public final class JavaScriptAgentBootstrapHandler implements Reference.ReferenceChangeListener<UemConfiguration> {

	/**
	 * These placeholder tokens are substituted in the template only when a non-empty bootstrap id
	 * is given.
	 */
	static final String BS_APP = "#APP#";
	static final String BS_LASTUPDATETIME = "#LASTUPDATETIME#";
	static final String BS_BUILDNUMBER = "#BUILDNUMBER#";
	static final String BS_FEATUREHASH = "#FEATUREHASH#";
	static final String BS_CONFIGSTRING = "#CONFIGSTRING#";
	static final String BS_AGENTNAME = "#AGENTNAME#";
	static final String BS_AGENTLOCATION = "#AGENTLOCATION#";
	static final String BS_AGENTVERSION = "#AGENTVERSION#";

	/**
	 * Passed as the feature-hash argument when fetching the bootstrapper module, in place of the
	 * application's own feature hash.
	 */
	private static final char FEATUREHASH_BS = '0';

	private final LRUCache<String, byte[]> minifiedCache;
	private final LRUCache<String, byte[]> gzippedCache;

	public JavaScriptAgentBootstrapHandler() {
		// Both caches are created with capacity 20 and are keyed by
		// ApplicationConfiguration.bootstrapId.
		minifiedCache = new LRUCache<String, byte[]>(20);
		gzippedCache = new LRUCache<String, byte[]>(20);
	}

	public byte[] getAssembledJsAgentBootstrapper(String requestedBootstrapId, UemConfiguration uemConfig, boolean debug, boolean gzipped, UemAttribute uemAttribute) {
		boolean logDebug = UemIntrospectionHelper.isDebug(uemAttribute);

		ApplicationConfiguration app = uemConfig.getApplicationByBootstrapId(requestedBootstrapId, logDebug);
		if (app == null) {
			// no matching application found, use default application..
			if (logDebug) {
				Logger.logDebugF("uem       ", "did not find js agent bootstrap binaries by bootstrapId '%s'. returning default application config.", requestedBootstrapId);
			}
			app = uemConfig.getDefaultApplicationConfiguration();
		}

		// The version comes from the resolved application, so it is the default application's
		// version after a fallback.
		return getAssembledJSAgentBootstrapper(requestedBootstrapId, app, uemConfig, debug, gzipped, app.jsAgentversion, uemAttribute);
	}

	private byte[] getAssembledJSAgentBootstrapper(String requestedBootstrapId, ApplicationConfiguration app, UemConfiguration uemConfig, boolean deliverDebugAgent, boolean gzipped, long version, UemAttribute uemAttribute) {
		// This check runs after the fallback, so an empty id returns an empty array even though a
		// default application was found.
		if (StringUtils.isNullOrEmpty(requestedBootstrapId)) {
			// without a bootstrap id there is nothing to assemble
			return new byte[0];
		}
		boolean logDebug = UemIntrospectionHelper.isDebug(uemAttribute);

		String contextPath = uemAttribute.getContextPath();
		HealthCheckInfo healthCheckInfo = uemAttribute.healthCheckInfo();

		// debug agent is not cached
		if (deliverDebugAgent) {
			if (healthCheckInfo.isDebugLogEnabled()) {
				Logger.logDebugF("uem       ", "js agent debug bootstrapper will be created for application '%s' - NO caching used!", requestedBootstrapId);
			}
			// The debug path uses the debug agent location and debug URL, and passes false for
			// gzipped.
			return assembleJsBootstrapAgent(version, true, false, requestedBootstrapId, app.getDebugAgentLocation(uemConfig, contextPath, healthCheckInfo), uemConfig.getJSAgentDebugUrl(), app.featureHash, app
					.getAgentOptions(deliverDebugAgent,
							uemConfig, contextPath, healthCheckInfo),
					uemConfig.getRevision(), logDebug);
		}

		// Results are cached only when the requested id matches the resolved application. The
		// template embeds requestedBootstrapId, so caching a fallback result under the default
		// application's id would later serve a snippet carrying an unrelated id.
		boolean isRequestedBootstrapIdValid = app.matchesBootstrapId(requestedBootstrapId, logDebug);

		if (gzipped) {
			// The lookup uses app.bootstrapId, not the requested id, and is valid because the two
			// match here.
			if (isRequestedBootstrapIdValid && gzippedCache.containsKey(app.bootstrapId)) {
				return gzippedCache.get(app.bootstrapId);
			}
			byte[] binaries = assembleJsBootstrapAgent(version, false, gzipped, requestedBootstrapId, app.getAgentLocation(uemConfig, contextPath, healthCheckInfo), uemConfig.getJSAgentUrl(), app.featureHash,
					app.getAgentOptions(deliverDebugAgent, uemConfig, contextPath, healthCheckInfo), uemConfig.getRevision(), logDebug);
			if (isRequestedBootstrapIdValid) {
				gzippedCache.put(app.bootstrapId, binaries);
			}
			return binaries;
		} else {
			if (isRequestedBootstrapIdValid && minifiedCache.containsKey(app.bootstrapId)) {
				return minifiedCache.get(app.bootstrapId);
			}
			byte[] binaries = assembleJsBootstrapAgent(version, false, gzipped, requestedBootstrapId, app.getAgentLocation(uemConfig, contextPath, healthCheckInfo), uemConfig.getJSAgentUrl(), app.featureHash,
					app.getAgentOptions(deliverDebugAgent, uemConfig, contextPath, healthCheckInfo), uemConfig.getRevision(), logDebug);
			if (isRequestedBootstrapIdValid) {
				minifiedCache.put(app.bootstrapId, binaries);
			}
			return binaries;
		}
	}

	byte[] assembleJsBootstrapAgent(long version, boolean debugAgentRequested, boolean gzipped, String bootstrapId, String agentLocation, String jsAgentUrl, String featureHash, AgentOptionsBuilder agentOptions,
			long revision, boolean debugLog) {
		// Mutates the caller's builder, so the flag appears in the toString used for
		// #CONFIGSTRING#.
		agentOptions.append("bs", "1");

		if (debugLog) {
			Logger.logDebugF("uem       ", "assembling js bootstrap agent for application with bootstrapId '%s' (gzipped: %b) with agentLocation '%s', jsAgentUrl '%s', featureHash '%s', agentOptions '%s', revision '%d', debug: %b", bootstrapId, gzipped, agentLocation, jsAgentUrl, featureHash, agentOptions,
					revision, debugAgentRequested);
		}

		try {
			// The third argument is true except for debug requests, and the module bytes are
			// decoded as UTF-8.
			String bootstrapperCode = new String(Agent.getUemNative().getJavaScriptAgentModuleMulti(version, FEATUREHASH_BS, !debugAgentRequested), "UTF-8");
			if (debugLog) {
				Logger.logDebugF("uem       ", "assembling js bootstrap agent from js agent version %d", version);
			}

			// With a null or empty id the template is returned with its placeholders untouched.
			if ((bootstrapId != null) && (bootstrapId.length() > 0)) {
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_APP, bootstrapId);
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_AGENTLOCATION, agentLocation);
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_AGENTNAME, jsAgentUrl);
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_CONFIGSTRING, agentOptions.toString());
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_FEATUREHASH, featureHash);
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_BUILDNUMBER, String.valueOf(version));
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_LASTUPDATETIME, String.valueOf(revision));
				// The agent-version placeholder is always blanked rather than filled.
				bootstrapperCode = StringUtils.replace(bootstrapperCode, BS_AGENTVERSION, "");
			}

			// Compression is requested only for non-debug gzipped requests, so debug output is
			// passed with false.
			return IOUtils.gzip(bootstrapperCode.getBytes(), gzipped && !debugAgentRequested);

		} catch (IOException e) {
			// Failure is both reported as an internal problem and logged, and the caller receives
			// an empty array instead of an exception.
			UemSupportAlertHandler.reportInternalProblem("Error when assembling js bootstrap agent: " + e.getMessage(), 5, debugLog);
			Logger.logException(Logger.LogLevel.WARNING, "uem       ", "JavaScriptAgentHandler.assembleJsBootstrapAgent", e);
			return new byte[0];
		}
	}

	@Override
	public void onReferenceChanged(UemConfiguration newUemConfiguration) {
		minifiedCache.clear();
		gzippedCache.clear();
	}
}
