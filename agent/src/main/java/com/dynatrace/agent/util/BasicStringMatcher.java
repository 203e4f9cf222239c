package com.dynatrace.agent.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A string matcher that provides a couple of basic pattern matching mechanisms.
 * 
 * Pattern matching only kicks in if a pattern is prefixed, otherwise only
 * strict equality comparison is done.
 * 
 * The following matcher types are supported:
 * 
 *  exact     [prefix: equals:]     the given string must match completely
 *  starts    [prefix: starts:]     the given string must start with the search string
 *  ends      [prefix: ends:]       the given string must end with the search string
 *  contains  [prefix: contains:]   the given string must contain the search string
 * 
 * Multiple search strings can be specified and are separated by a comma.
 *
 */
public class BasicStringMatcher {
	
	/**
	 * Shared matcher with no patterns; matches always returns false for it.
	 */
	public static final BasicStringMatcher NO_MATCH = new BasicStringMatcher(Collections.<Matcher>emptyList());
	
	private static final String PREFIX_EQUALS_LOWERCASE = "equals:";
	private static final String PREFIX_EQUALS_UPPERCASE = PREFIX_EQUALS_LOWERCASE.toUpperCase();
	private static final String PREFIX_STARTS_LOWERCASE = "starts:";
	private static final String PREFIX_STARTS_UPPERCASE = PREFIX_STARTS_LOWERCASE.toUpperCase();
	private static final String PREFIX_ENDS_LOWERCASE = "ends:";
	private static final String PREFIX_ENDS_UPPERCASE = PREFIX_ENDS_LOWERCASE.toUpperCase();
	private static final String PREFIX_CONTAINS_LOWERCASE = "contains:";
	private static final String PREFIX_CONTAINS_UPPERCASE = PREFIX_CONTAINS_LOWERCASE.toUpperCase();
	
	private final List<Matcher> matchers;
	
	private BasicStringMatcher(List<Matcher> values) {
		this.matchers = values;
	}
	
	/**
	 * Creates a string matcher from the given config string.
	 * 
	 * @param config the configuration string  
	 * @return the string matcher
	 */
	public static BasicStringMatcher fromConfigString(String config) {
		if (config == null || config.trim().length() == 0) {
			return NO_MATCH;
		}
		// Parts are not trimmed, so "a, b" yields the second value " b" with a leading space, and
		// a leading space also hides any prefix.
		String[] parts = config.split(",");
		List<Matcher> matchers = new ArrayList<Matcher>(parts.length);
		for (String part : parts) {
			MatcherType type = MatcherType.EQUALS;
			// Only all-lowercase or all-uppercase prefixes are recognised; a mixed-case prefix
			// such as "Starts:" is kept as part of an exact-match value.
			if (part.startsWith(PREFIX_EQUALS_LOWERCASE)
					|| part.startsWith(PREFIX_EQUALS_UPPERCASE)) {
				part = part.substring(PREFIX_EQUALS_LOWERCASE.length());
			} else if (part.startsWith(PREFIX_STARTS_LOWERCASE)
					|| part.startsWith(PREFIX_STARTS_UPPERCASE)) {
				part = part.substring(PREFIX_STARTS_LOWERCASE.length());
				type = MatcherType.STARTS;
			} else if (part.startsWith(PREFIX_ENDS_LOWERCASE)
					|| part.startsWith(PREFIX_ENDS_UPPERCASE)) {
				// Lowercase and uppercase prefixes have the same length, so either constant gives
				// the right cut, e.g. "ends:.jsp" becomes ".jsp".
				part = part.substring(PREFIX_ENDS_UPPERCASE.length());
				type = MatcherType.ENDS;
			} else if (part.startsWith(PREFIX_CONTAINS_LOWERCASE)
					|| part.startsWith(PREFIX_CONTAINS_UPPERCASE)) {
				part = part.substring(PREFIX_CONTAINS_UPPERCASE.length());
				type = MatcherType.CONTAINS;
			}
			// An empty part, as from "a,,b", becomes an empty value; as STARTS, ENDS or CONTAINS
			// it matches every string.
			matchers.add(new Matcher(type, part));
		}
		return new BasicStringMatcher(matchers);
	}
	
	/**
	 * Checks the given string against the configured patterns.
	 * 
	 * If at least one pattern matches {@code true} is returned.
	 * If the given test string is {@code null} or there are no configured patterns, {@code false} is returned.
	 * 
	 * @param test the string to check
	 * @return {@code true} if the string matches, {@code false} otherwise
	 */
	public boolean matches(String test) {
		// A null test is rejected here, so the Matcher cases below never see null.
		if (test == null || matchers.isEmpty()) {
			return false;
		}
		for (Matcher matcher : matchers) {
			if (matcher.matches(test)) {
				return true;
			}
		}
		return false;
	}
	
	private static final class Matcher {
		
		private final MatcherType type;
		private final String value;
		
		public Matcher(MatcherType type, String value) {
			this.type = type;
			this.value = value;
		}
		
		public boolean matches(String test) {
			switch (type) {
				case EQUALS:
					// Matching is case-sensitive for all types.
					return value.equals(test);
				case STARTS:
					return test.startsWith(value);
				case ENDS:
					return test.endsWith(value);
				case CONTAINS:
					return test.contains(value);
				default:
					throw new IllegalStateException("Unexpected type " + type);
			}
		}
	}
	
	private enum MatcherType {
		EQUALS,
		STARTS,
		ENDS,
		CONTAINS
	}
	
	/**
	 * This abstract base class allows for easy handling of any string-based, textual configuration settings
	 *  that should be parsed into a BasicStringMatcher by centralising the caching of the BasicStringMatcher object,
	 *  represented by its specific configuration string.
	 *
	 *  The subclass is only required to implement the getCurrentConfig() method.
	 */
    public static abstract class BasicStringMatcherFromConfigString {

        /**
         * A null current config also differs from nothing on the first call only if it is
         * non-null; a null config keeps NO_MATCH without parsing.
         */
        private String parsedConfig; // initialised to null as no configuration has been parsed
        private BasicStringMatcher cachedMatcher = NO_MATCH; // initialised to NO_MATCH as no configuration has been parsed

        public BasicStringMatcherFromConfigString() {}

        /**
         * Checks the given string against the matcher parsed from the current configuration.
         *
         * The current configuration string is compared with the one that was parsed last time.
         *  If there is a difference, a new BasicStringMatcher is parsed from it and cached together
         *  with the configuration string for comparison upon future calls.
         *
         * For efficiency, the String objects are compared by reference (==) and not via equals(Object) as
         *  a changed configuration is expected to be returned as a different reference.
         *
         * This scheme delays the parsing of the configuration until it is needed,
         *  while still picking up configuration changes at runtime.
         *
         * @param test the string to check
         * @return {@code true} if the string matches, {@code false} otherwise
         */
        public boolean matches(String test) {

            // get the current CONFIG
            String currentOption = getCurrentConfig();

            // compare with last known CONFIG (by reference (!) to save a String.equals comparison)
            if (parsedConfig != currentOption) {
                // CONFIG has changed => cache the last known CONFIG
                parsedConfig = currentOption;

                // parse and replace cached BasicStringMatcher
                cachedMatcher = BasicStringMatcher.fromConfigString(parsedConfig);
            }
            // The two fields are updated without synchronisation, so concurrent callers may
            // briefly see a matcher from an older config.
            return cachedMatcher.matches(test);
        }

        /**
         * Overwrite this function returning the implementing class' CONFIG (to obtain its current value)
         * @return the implementing class' CONFIG
         */
        abstract protected String getCurrentConfig();
    }
}
