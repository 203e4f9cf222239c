package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.URIUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * provides a mean to get the URL-decoded parameters from a given payload.
 *
 */
public class HttpRequestParameters {

	private final LinkedHashMap<String, List<String>> parameters;

	/**
	 * @param parameters
	 */
	public HttpRequestParameters(LinkedHashMap<String, List<String>> parameters) {
		this.parameters = parameters;
	}

	/**
	 * create new {@link HttpRequestParameters} object containing all parameters that were specified within
	 * the payload-string.
	 *
	 * the format of the payload-string is like <code>key1=value1&key2=value2</code>. If parameter-names or values
	 * are URL encoded they will automatically be URL decoded.
	 *
	 * @param payload the payload to parse.
	 * @return
	 */
	public static HttpRequestParameters parse(String payload) {
		return parse(payload, false);
	}

	/**
	 * create new {@link HttpRequestParameters} object containing all parameters that were specified within
	 * the payload-string.
	 *
	 * the format of the payload-string is like <code>key1=value1&key2=value2</code>. If parameter-names or values
	 * are URL encoded they will automatically be URL decoded.
	 *
	 * @param payload the payload to parse.
	 * @param logWarnings if true, logDebug statements will be written in case the payload could not be parsed at all. If false,
	 *            those log-Messages will not be generated.
	 * @return
	 */
	public static HttpRequestParameters parse(String payload, boolean logWarnings) {
		// prepare payload (remove leading/trailing whitespace, ...)
		LinkedHashMap<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
		if (!StringUtils.isNullOrEmpty(payload)) {
			// Empty segments, as in "a=1&&b=2", are skipped by the tokenizer. Whitespace is
			// trimmed only from the whole payload, not from each pair.
			StringTokenizer pairs = new StringTokenizer(StringUtils.trimSafe(payload), "&");
			while (pairs.hasMoreTokens()) {
				String keyValue = pairs.nextToken();
				int idx = keyValue.indexOf('=');
				// Only the first '=' splits the pair: "k=a=b" gives key "k" and value "a=b".
				String key = (idx == -1) ? keyValue : keyValue.substring(0, idx);
				// A missing '=' gives a null value, which is different from "k=", which gives an
				// empty string.
				String value = (idx == -1) ? null : keyValue.substring(idx + 1);
				try {
					key = URIUtils.decodeURL(key, logWarnings);
					value = (value == null) ? null : URIUtils.decodeURL(value, logWarnings);
					// Duplicates are appended in payload order, and the LinkedHashMap keeps the
					// order of first appearance of each name.
					if (parameters.containsKey(key)) {
						parameters.get(key).add(value);
					} else {
						List<String> values = new ArrayList<String>(1);
						values.add(value);
						parameters.put(key, values);
					}
				} catch (UnsupportedEncodingException ex) {
					if (logWarnings) {
						Logger.logDebugF("agent     ", "could not parse keyValue pair '%s' from payload", keyValue);
					}
				}
			}
		}
		return new HttpRequestParameters(parameters);
	}

	/**
	 * retrieve the values of all parameters with that name.
	 *
	 * @param key the name of the parameter to retrieve.
	 * @return all values of the parameters with the name {@code key}.
	 */
	public Collection<String> getParameters(String key) {
		// Returns null for an unknown name and gives the live list, not a copy.
		return parameters.get(key);
	}

	/**
	 * retrieve the value of a parameter.
	 *
	 * if the parameter object contains multiple parameters with the same name,
	 * only the first will be returned
	 *
	 * @param key the name of the parameter to retrieve.
	 * @return the value of the first parameter with the name {@code key}.
	 */
	public String getParameter(String key) {
		// The value can be null if the first occurrence had no '='.
		return parameters.containsKey(key) ? parameters.get(key).get(0) : null;
	}

	/**
	 * checks if there is a request-parameter defined via it's name.
	 *
	 * @param key the parameter-name to check.
	 * @return true if the payload contains the parameter.
	 */
	public boolean hasParameter(String key) {
		return parameters.containsKey(key);
	}

	/**
	 * return all available parameters
	 *
	 * @return
	 */
	public LinkedHashMap<String, List<String>> getParameters() {
		// The returned map is the internal one, so changes by the caller affect this object.
		return parameters;
	}

	/**
	 * removes all parameters that appear after the 'end' parameter if end is present in the parameter list
	 *
	 */
	public void removeParametersAfterEnd() {
		Iterator<Map.Entry<String, List<String>>> iterator = parameters.entrySet().iterator();

		boolean removeEntries = false;

		// The "end" entry itself is kept; only entries after it are removed. Because of the
		// LinkedHashMap, this means names first seen after "end".
		while (iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();

			if (removeEntries) {
				iterator.remove();
				continue;
			}

			if (Objects.isEqual(entry.getKey(), "end")) {
				removeEntries = true;
			}
		}
	}

}
