package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.util.Reference;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class performs configuration detection of the {@link #DEFAULT_PATHS}
 * or the search paths delivered by the uem configuration.
 * 
 */
public class AppServerConfigDetection implements Reference.ReferenceChangeListener<UemConfiguration> {

	/**
	 * Lazily created singleton. The null check is not synchronized, so two threads calling
	 * instance() at the same time can each create an instance and register a listener.
	 */
	private static AppServerConfigDetection instance = null;

	public static AppServerConfigDetection instance() {
		if (instance == null) {
			instance = new AppServerConfigDetection();
			UemConfigurationManager.instance().addUemConfigurationListener(instance);
		}
		return instance;
	}

	/**
	 * {@link UemConfigurationManager} calls this method if the configuration was changed. 
	 */
	@Override
	public synchronized void onReferenceChanged(UemConfiguration uemConfig) {
		// Every configuration update replaces the search paths and clears the analyzed context
		// paths, so each context path is scanned again under the new rules.
		if (UemIntrospectionHelper.isDebug()) {
			Logger.logDebug("uem cnfdet", "updating search paths from uem config " + uemConfig.getRevision());
		}
		if ((uemConfig.getAppServerConfigSearchPaths() != null) && (uemConfig.getAppServerConfigSearchPaths().length > 0)) {
			shouldPerformDetection.set(true);
			searchPaths = uemConfig.getAppServerConfigSearchPaths();
			if (UemIntrospectionHelper.isDebug()) {
				StringBuilder b = new StringBuilder();
				for (String searchPath : searchPaths) {
					b.append(searchPath).append(", ");
				}
				Logger.logDebug("uem cnfdet", b.toString());
			}
		} else {
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logDebug("uem cnfdet", "no search paths found in uem configuration");
			}
			// With no search paths configured, detection is switched off until a later update
			// supplies some.
			searchPaths = new String[0];
			shouldPerformDetection.set(false);
		}
		analyzedContextPaths.clear();
	}

	/**
	 * The paths to search configurations for.
	 */
	private static final String[] DEFAULT_PATHS = { "/WEB-INF/web.xml" };
	
	/**
	 * Starts with DEFAULT_PATHS until the first configuration update replaces it.
	 */
	private String[] searchPaths = DEFAULT_PATHS;
	private final ArrayList<String> analyzedContextPaths = new ArrayList<String>();
	/**
	 * Starts out true and is set to false once a configuration file has been found, so later
	 * requests skip detection.
	 */
	private final AtomicBoolean shouldPerformDetection = new AtomicBoolean(true);

	/**
	 * Return {@link #DEFAULT_PATHS} or the paths delivered via {@link #onReferenceChanged(UemConfiguration)}. 
	 * @return See description above.
	 */
	public String[] getSearchPaths() {
		return searchPaths;
	}
	
	/**
	 * Performs the actual configuration detection.
	 * @param uemState The {@link UemState} object of the current servlet or filter.
	 * @param servletOrFilter Servlet or filter instance to grab the servlet context from. 
	 * @param contextPath The servlet context path.
	 * @param isDebug Debug flag.
	 */
	public void performAppServerConfigDetection(UemState uemState, Object servletOrFilter, String contextPath, boolean isDebug) {
		if (!UemIntrospectionHelper.userExperienceSensor.isCapture()) {
			if (isDebug) {
				Logger.logDebug("uem cnfdet", "config detection aborted; UemSensor is disabled.");
			}
			return;
		}
		
		//check wheather the config detection should be performed anymore, because already found
		if (!shouldPerformDetection.get()) {
			return;
		}
		
		//check whether the config detection should be performed for the given context path
		synchronized (analyzedContextPaths) {
			if (analyzedContextPaths.contains(contextPath)) {
				if (isDebug) {
					Logger.logDebugF("uem cnfdet", "config detection has already been performed on ContextPath '%s'. Will again be performed after RUM config update", contextPath);
				}
				return;
			}
		}

		AppServerConfigDetectionRunner runner = new AppServerConfigDetectionRunner(servletOrFilter, isDebug, this, uemState.getUemConfig(), contextPath);
		// Runs synchronously on the calling request thread.
		runner.run();
	}

	/**
	 * Stores the context path to not analyze the same context path again.
	 * @param contextPath The context path to store.
	 */
	public synchronized void addAnalyzedContextPath(String contextPath) {
		analyzedContextPaths.add(contextPath);
	}

	/**
	 * Disables further configuration detection.
	 */
	public void disableAppServerConfigDetection(boolean isDebug) {
		// Checks first so the debug line is logged only on the first switch-off.
		if (shouldPerformDetection.get()) {
			shouldPerformDetection.set(false);
			if (isDebug) {
				Logger.logDebug("uem cnfdet", "AppServerConfigDetection.disableAppServerConfigDetection");
			}
		}
	}
}
