package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.introspection.uem.throttling.MultiThrottle;
import com.dynatrace.agent.util.json.JSONObject;

/**
 * Contains settings and data that might change between 2 updates of an {@link UemConfiguration}
 */
public class UemAppVolatileSettings {
	
	/**
	 * 100000 is the default adaptiveVisitPercentage, given in thousandths of a percent as the
	 * constructor name says.
	 */
	private static final UemAppVolatileSettings DEFAULT = new UemAppVolatileSettings(100000, ResourceCapturingSettings.DEFAULT);
	
	
	private final MultiThrottle overloadPrevention;
	private final ResourceCapturingSettings resourceCapturingSettings;
	
	
	private UemAppVolatileSettings(int adaptiveVisitPercentageMilliperc, ResourceCapturingSettings resourceCapturingSettings) {
		// A new throttle is made per settings object, so throttle state resets whenever new
		// settings are parsed.
		this.overloadPrevention = new MultiThrottle(adaptiveVisitPercentageMilliperc);
		this.resourceCapturingSettings = resourceCapturingSettings;
	}

	
	public MultiThrottle getOverloadPrevention() {
		return overloadPrevention;
	}

	
	/**
	 * constructs an instance from the given JSON object
	 * @return volatile settings object
	 */
	public static UemAppVolatileSettings fromJSONObject(JSONObject value) {

		// A missing value falls back to the same 100000 as DEFAULT.
		int visitPercentageMillis = value.queryNumber("adaptiveVisitPercentage", 100000).intValue();
		ResourceCapturingSettings rcs = ResourceCapturingSettings.fromJSONObject(value);
		return new UemAppVolatileSettings(visitPercentageMillis, rcs);
	}


	
	/**
	 * Returns the default settings.
	 */
	public static UemAppVolatileSettings getDefault() {
		return DEFAULT;
	}


	public ResourceCapturingSettings getResourceCapturingSettings() {
		return resourceCapturingSettings;
	}
}
