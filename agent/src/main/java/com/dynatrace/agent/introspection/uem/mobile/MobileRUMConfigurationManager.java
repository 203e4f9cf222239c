/*
 * Keeps the process-wide current mobile RUM configuration in a single shared instance.
 * updateMobileConfig parses a new JSON string and swaps it in only when parsing succeeds. Until
 * then, getMobileRUMConfiguration serves a fallback configuration with revision -1 and no
 * applications. findMobileRUMApplication resolves an application id against whichever
 * configuration is current, falling back to that configuration's default application.
 */
package com.dynatrace.agent.introspection.uem.mobile;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONParser;

import java.util.Map;

/**
 * 
 * MobileRUMConfigurationManager class is responsible for MobileRUMConfiguration object management: creates, updates, sets fallback objects.
 *
 *
 */
@GraalNativeInitializeAtBuildTime
public class MobileRUMConfigurationManager {
	private static final MobileRUMConfigurationManager INSTANCE = new MobileRUMConfigurationManager();
	/**
	 * Null until the first successful update; read through getMobileRUMConfiguration so callers
	 * get the fallback instead of null.
	 */
	private MobileRUMConfiguration mobileRUMConfig;
	private MobileRUMConfigurationManager() {
		
	}

	public static MobileRUMConfigurationManager instance(){
		return INSTANCE;
	}
	/**
	 * Built once when the singleton is created and reused for every read that happens before a
	 * successful update.
	 */
	private final MobileRUMConfiguration fallbackConfig = MobileRUMConfiguration.createFallbackConfig();

	/**
	 * Re-sets a mobile configuration using a parameter json string {@code mobileConfigJsonString}
	 * @param mobileConfigJsonString the mobile RUM configuration as json
	 */
	public void updateMobileConfig(String mobileConfigJsonString) {
		// Input rejected here keeps the current configuration with only an INFO log and no
		// internal problem report, unlike a parse failure below.
		if (StringUtils.isNullOrEmpty(mobileConfigJsonString)) {
			if(Logger.isLoggable(Logger.LogLevel.INFO)) {
				Logger.log(Logger.LogLevel.INFO, "uem mobile", "existing mobile RUM config won't be updated. given json config is empty");
			}
			return;
		}
		try {
			MobileRUMConfiguration conf = MobileRUMConfiguration.fromJSON(mobileConfigJsonString);
			if (UemIntrospectionHelper.isDebug()) {
				// Logged before the assignment below, so getMobileRUMConfiguration still returns
				// the previous revision; it shows -1 while only the fallback has been in use.
				Logger.logDebugF("uem mobile", "updated mobile RUM config from '%d' to '%d':", Long.valueOf(getMobileRUMConfiguration().revision), Long.valueOf(conf.revision));
				Logger.logDebug("uem mobile", mobileConfigJsonString);
			}
			// Assigned only after fromJSON returned without throwing, so a failed parse never
			// replaces the configuration in use.
			mobileRUMConfig = conf;
			
		} catch (JSONParser.ParseException ex) {
			if(Logger.isLoggable(Logger.LogLevel.WARNING)) {
				Logger.log(Logger.LogLevel.WARNING, "uem mobile", String.format("could not update mobile RUM config to latest version. Sticking with version '%d'", Long.valueOf(getMobileRUMConfiguration().revision)));
			}
			if (UemIntrospectionHelper.isDebug()) {
				Logger.logException(Logger.LogLevel.WARNING, "uem mobile", "error parsing mobile RUM configuration", ex, true);
				Logger.logDebugF("uem mobile", "unparsable mobile RUM config from server: '%s'", mobileConfigJsonString);
			}
			// Every parse failure is also reported as an internal problem, with the raw JSON text
			// included in the message.
			UemSupportAlertHandler.reportInternalProblem(String.format("unparsable mobile RUM config from server: '%s'", mobileConfigJsonString), 5, false);
		}
	}
	
	public MobileRUMConfiguration getMobileRUMConfiguration() {
		return mobileRUMConfig == null ? fallbackConfig : mobileRUMConfig;
	}

	/**
	 * Scans the current application map, comparing each key to applicationId with
	 * StringUtils.isEqual, and returns the first match. If nothing matches, including when the map
	 * is empty as in the fallback configuration, the configuration's default application is
	 * returned.
	 */
	public MobileRUMApplication findMobileRUMApplication(boolean isDebug, String applicationId) {
		if(isDebug) {
			Logger.logDebugF("uem mobile", "trying to find mobile RUM application by given id '%s'", applicationId);
		}
		
		for (Map.Entry<String, MobileRUMApplication>  app : getMobileRUMConfiguration().getApplications().entrySet()) {
			if (StringUtils.isEqual(app.getKey(), applicationId)) {
				if (isDebug) {
					Logger.logDebugF("uem mobile", "found mobile RUM application '%s' via explicit applicationId match", applicationId);
				}
				return app.getValue();
			}
		}
		
		if (isDebug) {
			Logger.logDebugF("uem mobile", "did not find mobile RUM application with explicitly defined applicationId '%s'. Will return fallback application", applicationId);
		}
		return getMobileRUMConfiguration().getDefaultMobileRUMApplication();
	}
}
