package com.dynatrace.agent.util.stringpattern;

/**
 * Matches a string against a pattern using a {@link StringPatternMatcher}.
 */
public abstract class BaseStringPattern {
  private final String pattern;
  private final StringPatternMatcher matcher;

  protected BaseStringPattern(String pattern, StringPatternMatcher matcher) {
    if (pattern == null) {
      throw new IllegalArgumentException("pattern must not be null");
    }
    if (matcher == null) {
      throw new IllegalArgumentException("matcher must not be null");
    }
    // The pattern is converted once here. Because convertString is abstract and runs from this
    // constructor, subclass fields are not yet set when it is called.
    this.pattern = convertString(pattern);
    this.matcher = matcher;
  }

  /**
   * Returns whether this pattern matches the given string
   * 
   * @param input the input string
   * @return Whether this pattern matches the given string
   */
  public boolean matches(String input) {
    // A null input never matches. The input gets the same conversion as the pattern before the
    // matcher sees it.
    return input != null && matcher.evaluate(pattern, convertString(input));
  }

  @Override
  public String toString() {
    return matcher.getDisplayName() + ' ' + quote(pattern);
  }

  /**
   * Returns the string matcher associated with this pattern
   */
  public StringPatternMatcher getMatcher() {
    return matcher;
  }

  /**
   * Returns the string pattern this pattern is set for matching
   */
  public String getPattern() {
    return pattern;
  }

  public boolean isSet() {
    // An empty pattern counts as not set, but matches() still passes it to the matcher.
    return pattern.length() > 0;
  }

  private static String quote(String s) {
    if (s == null) {
      return s;
    }
    return '\'' + s + '\'';
  }

  /**
   * Converts the given input string for matching
   * 
   * @param str the input string to convert
   * @return the converted string
   */
  protected abstract String convertString(String str);
}
