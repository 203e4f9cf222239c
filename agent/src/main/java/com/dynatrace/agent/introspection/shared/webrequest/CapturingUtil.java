package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * util-class to deal with capturing of web request stuff in general.
 *
 */
public final class CapturingUtil {
	
	private CapturingUtil() {}
	
	/**
	 * captures all headers accepted by the given capturing settings, keyed by their lower-cased name.
	 * 
	 * @param sensor
	 * @param capturingSettings
	 * @param entryAccessor
	 * @return
	 */
	public static Map<String, Collection<Object>> captureHttpHeaders(Sensor sensor, CapturingKeys capturingSettings,
			HttpHeaderAccessor entryAccessor) {
		// An inactive configuration never touches the accessor.
		if (capturingSettings.isActive()) {
			try {
				Iterable<String> keys = entryAccessor.getKeys();
				if (keys != null) {
					return enumerateKeys(keys.iterator(), capturingSettings, entryAccessor);
				}
			} catch (Exception e) {
				// Any failure from the accessor is logged at level 5 and yields an empty map, so
				// header capture never breaks the request.
				sensor.logException(Logger.LogLevel.WARNING, "captureHttpHeaders", e);
			}
		}
		return Collections.emptyMap();
	}
	
	/**
	 * enumerates all given keys and captures values into a map.
	 * 
	 * @param keysIterator
	 * @param capturingSettings
	 * @param entryAccessor
	 * @return
	 */
	private static Map<String, Collection<Object>> enumerateKeys(Iterator<String> keysIterator, CapturingKeys capturingSettings, 
			HttpHeaderAccessor entryAccessor) {
		// The map stays null until the first match, so requests with no matching header only share
		// the immutable empty map.
		Map<String, Collection<Object>> targetMap = null;
		String targetMapKey;
		String entryName;
		
		while (keysIterator.hasNext()) {
			entryName = keysIterator.next();
			if (entryName == null) {
				continue; // skip entries with null-name
			}
			// choose lower case for name, because the entry-name we get delivered and the configured
			// capturing name (which is given as targetMapKey) might have a different case.
			targetMapKey = entryName.toLowerCase();
			// The lower-cased name is passed in, which matches configured header keys because
			// transform lower-cased them too.
			if (capturingSettings.shouldCapture(targetMapKey)) {
				// create targetMap lazily
				if (targetMap == null) {
					targetMap = new HashMap<String, Collection<Object>>();
				}
				// The original entryName is used for the lookup, because the accessor may be
				// case-sensitive. If two names differ only in case, the later one replaces the
				// earlier under the same key.
				captureHeaderValues(targetMap, targetMapKey, entryName, entryAccessor);
			}
		}
		if (targetMap != null) {
			return targetMap;
		}

		return Collections.emptyMap();
	}
	
	/**
	 * captures all values for a given key into targetMap under the given targetMapKey.
	 * 
	 * @param targetMap
	 * @param targetMapKey
	 * @param entryName
	 * @param entryAccessor
	 */
	private static void captureHeaderValues(Map<String, Collection<Object>> targetMap, String targetMapKey, String entryName, 
			HttpHeaderAccessor entryAccessor) {
		List<Object> headerValues = new ArrayList<Object>();
		// A null result from getEntries still records the header, with an empty value list.
		Iterable<String> entries = entryAccessor.getEntries(entryName);
		if (entries != null) {
			Iterator<String> iterator = entries.iterator();
			String headerValue;
			while (iterator.hasNext()) {
				headerValue = iterator.next();
				headerValues.add(headerValue);
			}
		}
		targetMap.put(targetMapKey, headerValues);
	}

	/**
	 * parses the parameters from a payload String and adds those accepted by the capturing-configuration
	 * to the given attachment.
	 * 
	 * @param payload
	 * @param capturingConfig
	 * @param webRequestAttachment
	 * @param maxStringLength
	 */
	public static void captureRequestParameters(String payload, CapturingKeys capturingConfig, 
			AttachmentBuilder webRequestAttachment, int maxStringLength) {
		if (StringUtils.isNullOrEmpty(payload)) {
			return; // no request parameters available
		}
		if (!capturingConfig.isActive()) {
			return;
		}

		// parse the request parameters and capture them accordingly
		HttpRequestParameters reqParams = HttpRequestParameters.parse(payload);
		captureRequestParameters(reqParams.getParameters(), capturingConfig, webRequestAttachment, maxStringLength);
	}
	
	/**
	 * capture request parameters from a parameters map
	 * 
	 * 
	 * @param parameters
	 * @param capturingConfig
	 * @param webRequestAttachment
	 * @param maxStringLength
	 */
	public static void captureRequestParameters(Map<String, List<String>> parameters, CapturingKeys capturingConfig,
			AttachmentBuilder webRequestAttachment, int maxStringLength) {
		
		if (!capturingConfig.isActive()) {
			return;
		}
		if (parameters != null) {
			Map<String, Object[]> capturedParameters = getCapturedParametersForAttachment(parameters, capturingConfig);
			if (capturedParameters != null && !capturedParameters.isEmpty()) {
				// Values longer than maxStringLength are handled by the attachment builder. The
				// map is added under field id 20.
				webRequestAttachment.setArrayMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_PARAMETERS, capturedParameters, maxStringLength);
			}
		}
	}
	
	/**
	 * collects the named parameters from the parameters map that should be captured and puts them in a map
	 * suitable to be reported to dynaTrace
	 * 
	 * @param parameters the map of parameters
	 * @param capturingConfig the configuration that specifies what to capture
	 * @return a map containing all captured named parameters and their values
	 */
	static Map<String, Object[]> getCapturedParametersForAttachment(Map<String, List<String>> parameters, CapturingKeys capturingConfig) {
			Map<String, Object[]> ret = new HashMap<String, Object[]>();
			for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
				// The map key is checked in its original case; parameters are case-sensitive.
				if (capturingConfig.shouldCapture(entry.getKey())) {
					// Each value becomes an Object[]. A parameter without '=' contributes a null
					// element.
					ret.put(entry.getKey(), entry.getValue().toArray());
				}
			}
			return ret;
	}
}
