/*
 * Hands the pattern and the input to the matcher unchanged, so matching respects letter case
 * exactly.
 */
package com.dynatrace.agent.util.stringpattern;

/**
 * A String Pattern that matches case-sensitive
 */
public final class CaseSensitiveStringPattern extends BaseStringPattern {

  public CaseSensitiveStringPattern(String pattern, StringPatternMatcher matcher) {
    super(pattern, matcher);
  }

  @Override
  protected String convertString(String str) {
    return str;
  }
}
