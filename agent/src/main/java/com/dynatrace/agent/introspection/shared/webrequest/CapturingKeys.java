package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A capturing configuration for web request stuff in general.
 * 
 * Currently used for headers and parameters.
 * 
 *
 */
public class CapturingKeys {
	/** if this is set to true, we simply capture all keys */
	private final boolean captureAll;
	/** the keys that should be captured */
	private final Set<String> keysToCapture;
	/** where are this keys expected */
	private final WebRequestAttributeSourceType sourceType;
	
	public CapturingKeys(Set<String> keysToCapture, WebRequestAttributeSourceType sourceType) {
		if (sourceType == null) {
			throw new IllegalArgumentException("sourceType must not be null");
		}
		this.sourceType = sourceType;
		// A "*" anywhere in the set switches to capture-all and the other configured names are
		// dropped; a null set captures nothing.
		this.captureAll = (keysToCapture != null) && keysToCapture.contains("*");
		// Keys are normalised once here so that shouldCapture only has to lower-case the incoming
		// key, never the configured ones.
		this.keysToCapture = captureAll ? null : transform(keysToCapture, sourceType);
	}
	
	/**
	 * if the given sourceType requires key comparison to be done case-insensitive, the given
	 * set will be transformed into a new set and all key Strings will be lower-cased.
	 * 
	 * @param keysToCapture
	 * @param sourceType
	 * @return
	 */
	private static Set<String> transform(Set<String> keysToCapture, WebRequestAttributeSourceType sourceType) {
		if (keysToCapture == null) {
			return null;
		}
		if (!sourceType.shouldCaptureCaseInsensitive()) {
			// The caller's set is kept as given, not copied, for case-sensitive sources.
			return keysToCapture;
		}
		Set<String> ret = new HashSet<String>();
		for (String key : keysToCapture) {
			// Example: for a header source, "Content-Type" is stored as "content-type".
			ret.add(key.toLowerCase());
		}
		return ret;
	}
	
	/**
	 * returns true if all keys should be captured.
	 * 
	 * @return
	 */
	public boolean shouldCaptureAll() {
		return captureAll;
	}
	
	/**
	 * returns true if this configuration will capture at least one key.
	 * 
	 * @return
	 */
	public boolean isActive() {
		return captureAll || CollectionUtils.isNotEmpty(keysToCapture);
	}
	
	/**
	 * the sourceType of this configuration.
	 * 
	 * @return
	 */
	public WebRequestAttributeSourceType getSourceType() {
		return sourceType;
	}
	
	/**
	 * returns true if the given key should be captured.
	 * 
	 * @param givenKey
	 * @return
	 */
	public boolean shouldCapture(String givenKey) {
		// Null or empty keys are rejected even in capture-all mode.
		if (StringUtils.isNullOrEmpty(givenKey)) {
			return false;
		}
		if (captureAll) {
			return true;
		}
		// The given key is lower-cased only when the configured keys were lower-cased too, so both
		// sides use the same case.
		givenKey = sourceType.shouldCaptureCaseInsensitive() ? givenKey.toLowerCase() : givenKey;
		return keysToCapture != null && keysToCapture.contains(givenKey);
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("CapturingKeys[");
		b.append("captureAll=").append(captureAll).append(", ").append("sourceType=")
			.append(sourceType).append(",");
		// Keys are not listed in capture-all mode, because keysToCapture is then null.
		if (keysToCapture != null) {
			b.append("keysToCapture=[");
			for (String keyToCapture : keysToCapture) {
				b.append("'").append(keyToCapture).append("'").append(",");
			}
			b.append("]");
		}
		return b.append("]").toString();
	}
}
