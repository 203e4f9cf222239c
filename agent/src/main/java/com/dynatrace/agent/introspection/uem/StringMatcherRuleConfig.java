package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides configuration and matching functionality
 */
public final class StringMatcherRuleConfig {

	private StringMatcherRuleConfig(boolean whitelistEnabled) {
		this(whitelistEnabled, null);
	}

	private StringMatcherRuleConfig(boolean whitelistEnabled, List<BaseStringPattern> whitelistRules) {
		this.whitelistEnabled = whitelistEnabled;
		this.whitelistRules = whitelistRules;
	}

	public static final StringMatcherRuleConfig DEFAULT = new StringMatcherRuleConfig(false);

	/** whether whitelisting is enabled */
	private final boolean whitelistEnabled;

	/** List of whitelist rules */
	private final List<BaseStringPattern> whitelistRules;

	/**
	 * Create rule-config object from the given JSON object
	 *
	 * @param uemConfigJson
	 *            JSON object
	 * @param configPropertyName
	 *            name of config property to query within {@code uemConfigJson}
	 * @return StringMatcherRuleConfig object
	 */
	public static StringMatcherRuleConfig fromJSON(JSONObject uemConfigJson, String configPropertyName) {

		if (uemConfigJson == null) {
			return DEFAULT;
		}

		// Any missing level of the JSON nesting yields DEFAULT, which has whitelisting off and so
		// matches every non-blank value.
		JSONObject uemConfig = uemConfigJson.queryJSONObject("globalUemConfiguration");
		if (uemConfig == null) {
			return DEFAULT;
		}

		JSONObject stringMatcherRuleConfig = uemConfig.queryJSONObject(configPropertyName);
		if (stringMatcherRuleConfig == null) {
			return DEFAULT;
		}

		boolean whitelistEnabled = stringMatcherRuleConfig.queryBoolean("whitelistEnabled");
		// Non-object entries in the array are skipped silently rather than failing the whole
		// config.
		JSONObject.JSONArray rules = stringMatcherRuleConfig.queryJSONArray("whitelistRules");
		List<BaseStringPattern> parsedRules = new ArrayList<BaseStringPattern>();
		for (int i = 0; i < rules.size(); ++i) {
			Object object = rules.get(i);
			if (object instanceof JSONObject) {
				JSONObject ruleObject = (JSONObject) object;
				boolean caseSensitive = ruleObject.queryBoolean("matchCaseSensitive", false);
				// A rule without a pattern defaults to an empty pattern, matched with Equals
				// unless "match" says otherwise.
				String pattern = ruleObject.queryString("pattern", "");
				SerializationConstants.StringMatch matcher = ruleObject.queryEnum("match", SerializationConstants.StringMatch.class, SerializationConstants.StringMatch.Equals);
				parsedRules.add(UemUtils.createPattern(pattern, matcher, caseSensitive));
			}
		}

		// Wrapped unmodifiable so the shared config cannot be changed after parsing.
		return new StringMatcherRuleConfig(whitelistEnabled, Collections.unmodifiableList(parsedRules));
	}

	/**
	 * Checks if given value matches the configured rules. If {@link #whitelistEnabled} is set to {@code false} all non-blank strings match. Otherwise it return true if any of the
	 * {@link #whitelistRules} matches given {@code value}.
	 *
	 * @param givenValue
	 *            to match against
	 * @param logDebug
	 *            whether to write debug output
	 * @return {@code true} if {@code value} matches rules defined by this object
	 */
	public boolean matches(String givenValue, boolean logDebug) {
		if (logDebug) {
			Logger.logDebugF("uem       ", "StringMatcherRuleConfig - check if given value '%s' matches", givenValue);
		}
		// Blank values never match, even when whitelisting is disabled.
		if (StringUtils.isBlank(givenValue)) {
			if (logDebug) {
				Logger.logDebug("uem       ", "StringMatcherRuleConfig - given value is null or empty -> no match");
			}
			return false;
		}
		if (!whitelistEnabled) {
			if (logDebug) {
				Logger.logDebug("uem       ", "StringMatcherRuleConfig - whitelisting is not enabled -> match");
			}
			return true;
		}
		// Rules are null only for DEFAULT, whose whitelisting is disabled, so reaching here with
		// null means no match.
		if (whitelistRules != null) {
			// First matching rule wins; order only affects how many rules are checked.
			for (BaseStringPattern whitelistRule : whitelistRules) {
				boolean ret = whitelistRule.matches(givenValue);
				if (logDebug) {
					Logger.logDebugF("uem       ", "StringMatcherRuleConfig - value '%s' matches '%s' => %b", givenValue, whitelistRule, ret);
				}
				if (ret) {
					return true;
				}
			}
		}
		if (logDebug) {
			Logger.logDebug("uem       ", "StringMatcherRuleConfig - given value did not match any of the given whitelist-rules -> no match");
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("StringMatcherRuleConfig [ whitelist : ").append(whitelistEnabled);
		if (whitelistRules != null) {
			b.append(", rules: ");
			for (BaseStringPattern whitelistRule : whitelistRules) {
				b.append(whitelistRule).append(", ");
			}
		}
		return b.append(" ]").toString();
	}

	public boolean isWhitelistEnabled() {
		return whitelistEnabled;
	}
}
