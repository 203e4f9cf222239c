package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.throttling.AlternatingPercentage;
import com.dynatrace.agent.introspection.uem.throttling.PercentageUtils;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@GraalNativeInitializeAtBuildTime
public class ResourceCapturingSettings {
	/**
	 * The shared default has no keys, so getNewState always returns null for it.
	 */
	public static final ResourceCapturingSettings DEFAULT = new ResourceCapturingSettings(new HashMap<String, AlternatingPercentage>());

	public static final String CAPTURING_STATE_PASS = "1";
	public static final String CAPTURING_STATE_BLOCK = "0";
	private final Map<String, AlternatingPercentage> resourceCapturingSettings;

	ResourceCapturingSettings(final Map<String, AlternatingPercentage> resourceCapturingSettings) {
		// The map is wrapped as unmodifiable, and getKeys exposes that read-only view.
		this.resourceCapturingSettings = Collections.<String, AlternatingPercentage>unmodifiableMap(resourceCapturingSettings);
	}

	public static ResourceCapturingSettings fromJSONObject(final JSONObject value) {
		if (value == null) {
			return DEFAULT;
		}

		final HashMap<String, AlternatingPercentage> resources = new HashMap<String, AlternatingPercentage>();
		final JSONObject samplingRate = value.queryJSONObject("resourceCaptureSamplingMilliperc");
		if (samplingRate != null) {
			for (final String key : samplingRate.keySet()) {
				// Values are in thousandths of a percent, so 100000 means 100% and 50000 means
				// 50%.
				final int percentageMillis = samplingRate.queryNumber(key, Integer.valueOf(100000) /*full capture by default!*/).intValue();
				resources.put(key, PercentageUtils.newAlternatingPercentange(percentageMillis));
			}
		}
		return new ResourceCapturingSettings(resources);
	}

	/**
	 * Gets the new capturing state for the given key if it can be found in the settings, otherwise returns null.
	 *
	 * @param key the key to retrieve the capturing state for
	 * @return "0" if the key should be blocked, "1" if it should pass, or null if no decision can be made for this key
	 */
	public String getNewState(final String key) {

		final AlternatingPercentage percentage = resourceCapturingSettings.get(key);
		if (percentage == null) {
			return null;
		} else {
			// Each call asks the percentage whether to block, so repeated calls for the same key
			// can give different answers.
			return percentage.shouldBlock() ? CAPTURING_STATE_BLOCK : CAPTURING_STATE_PASS;
		}
	}

	public Set<String> getKeys() {
		return resourceCapturingSettings.keySet();
	}

	@Override
	public String toString() {
		return "ResourceCapturingSettings{" + "resourceCapturingSettings=" + resourceCapturingSettings + '}';
	}
}
