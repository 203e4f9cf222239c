/*
 * Immutable snapshot of settings parsed from a JSON document: a revision, UEM app settings and
 * mobile app settings keyed by application id, and a top-level resource capturing setting.
 * fromJSON builds each instance from the applicationConfigurations, mobileRUMConfigs and
 * resourceCaptureConfiguration sections. The lookup methods return the entry for an id, or a
 * default when the id is absent. getDefault hands out one shared instance with revision -1 and
 * empty maps.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.throttling.AlternatingPercentage;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@GraalNativeInitializeAtBuildTime
public class UemVolatileSettings {

	/**
	 * Its revision -1 equals the value fromJSON uses when the document has no revision.
	 */
	private static final UemVolatileSettings DEFAULT = new UemVolatileSettings(
		-1,
		new HashMap<String, UemAppVolatileSettings>(),
		new HashMap<String, MobileAppVolatileSettings>(),
		new ResourceCapturingSettings(new HashMap<String, AlternatingPercentage>()));

	private final long revision;
	private final Map<String, UemAppVolatileSettings> uemAppSettings;
	private final Map<String, MobileAppVolatileSettings> mobileAppSettings;

	/**
	 * @deprecated we reuse existing uemApp settings instead
	 */
	@Deprecated
	private final ResourceCapturingSettings resourceCapturingSettings;

	private UemVolatileSettings(
		long revision,
		Map<String, UemAppVolatileSettings> uemAppSettings,
		Map<String, MobileAppVolatileSettings> mobileAppSettings,
		ResourceCapturingSettings resourceCapturingSettings) {
		this.revision = revision;
		// Read-only views over maps that fromJSON and DEFAULT create and do not keep elsewhere, so
		// the settings cannot change after construction.
		this.uemAppSettings = Collections.unmodifiableMap(uemAppSettings);
		this.mobileAppSettings = Collections.unmodifiableMap(mobileAppSettings);
		this.resourceCapturingSettings = resourceCapturingSettings;
	}

	/**
	 * Blank input, or text that does not parse to an object, throws ParseException. Missing
	 * sections give empty maps, and a missing revision gives -1.
	 */
	public static UemVolatileSettings fromJSON(String jsonString) throws JSONParser.ParseException {
		if (StringUtils.isBlank(jsonString)) {
			throw new JSONParser.ParseException(2);
		}

		JSONObject obj = JSONObject.parse(jsonString);
		if (obj == null) {
			throw new JSONParser.ParseException(2);
		}

		long revision = obj.queryNumber("revision", -1).longValue();

		Map<String, UemAppVolatileSettings> uemAppSettings = new HashMap<String, UemAppVolatileSettings>();
		JSONObject uemAppUpdates = obj.queryJSONObject("applicationConfigurations");
		if (uemAppUpdates != null) {
			Set<Map.Entry<String, Object>> entrySet = uemAppUpdates.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				// Each value is cast to JSONObject, so a non-object entry throws
				// ClassCastException instead of ParseException.
				uemAppSettings.put(entry.getKey(), UemAppVolatileSettings.fromJSONObject((JSONObject)entry.getValue()));
			}
		}

		Map<String, MobileAppVolatileSettings> mobileAppSettings = new HashMap<String, MobileAppVolatileSettings>();
		JSONObject mobileAppUpdates = obj.queryJSONObject("mobileRUMConfigs");
		if (mobileAppUpdates != null) {
			Set<Map.Entry<String, Object>> entrySet = mobileAppUpdates.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				mobileAppSettings.put(entry.getKey(), MobileAppVolatileSettings.fromJSONObject((JSONObject)entry.getValue()));
			}
		}

		JSONObject resourceCaptureConfig = obj.queryJSONObject("resourceCaptureConfiguration");
		// The section may be absent, in which case fromJSONObject receives null.
		final ResourceCapturingSettings resourceCapturingSettings = ResourceCapturingSettings.fromJSONObject(resourceCaptureConfig);

		return new UemVolatileSettings(revision, uemAppSettings, mobileAppSettings, resourceCapturingSettings);
	}

	/**
	 * @return The revision of these volatileSettings.
	 */
	public final long getRevision() {
		return revision;
	}

	/**
	 * @return The UEM properties that match the given applicationId, or the defaults if there are none.
	 */
	public UemAppVolatileSettings getUemAppSettings(String applicationId) {
		// A null id is a valid lookup on the backing HashMap and simply yields the default.
		if (uemAppSettings.containsKey(applicationId)) {
			return uemAppSettings.get(applicationId);
		}
		return UemAppVolatileSettings.getDefault();
	}

	/**
	 * @return The mobile properties that match the given applicationId, or the defaults if there are none.
	 */
	public MobileAppVolatileSettings getMobileAppSettings(String applicationId) {
		if (mobileAppSettings.containsKey(applicationId)) {
			return mobileAppSettings.get(applicationId);
		}
		return MobileAppVolatileSettings.getDefault();
	}

	/**
	 * Takes the per-application resource capturing settings from the matching UEM app entry. A
	 * null, empty or unknown id falls back to the deprecated top-level settings parsed from
	 * resourceCaptureConfiguration.
	 */
	public ResourceCapturingSettings getResourceCapturingSettings(String applicationId, boolean logDebug) {
		if (logDebug) {
			Logger.logDebugF("uem       ", "getResourceCapturingSettings for application '%s'", applicationId);
		}
		if (!StringUtils.isNullOrEmpty(applicationId) && uemAppSettings.containsKey(applicationId)) {
			final ResourceCapturingSettings ret = uemAppSettings.get(applicationId).getResourceCapturingSettings();
			if (logDebug) {
				Logger.logDebugF("uem       ", "found ResourceCapturingSettings '%s' for application '%s'", ret, applicationId);
			}
			return ret;
		} else {
			if (logDebug) {
				Logger.logDebugF(
					"uem       ",
					"did not find specific ReesourceCapturingSettings for application '%s'",
					applicationId);
			}
			return resourceCapturingSettings;
		}
	}

	public static UemVolatileSettings getDefault() {
		return DEFAULT;
	}
}
