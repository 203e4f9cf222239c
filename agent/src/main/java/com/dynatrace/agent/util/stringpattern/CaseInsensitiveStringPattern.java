/*
 * Lowercases both the pattern and each input before the matcher sees them, so "ABC" matches "abc".
 */
package com.dynatrace.agent.util.stringpattern;

public final class CaseInsensitiveStringPattern extends BaseStringPattern {

  public CaseInsensitiveStringPattern(String pattern, StringPatternMatcher matcher) {
    super(pattern, matcher);
  }

  @Override
  protected String convertString(String str) {
    if (str == null) {
      return str;
    }
    // Uses the default locale's lowercasing rules.
    return str.toLowerCase();
  }
}
