package com.dynatrace.agent.util.stringpattern;

/**
 * Evaluates a string against a string pattern.
 */
public interface StringPatternMatcher {

  /**
   * A display name for the matching mode.
   * 
   * @return a display name for the matching mode.
   */
  String getDisplayName();

  /**
   * Evaluates this input string to the given pattern
   * 
   * @param pattern the pattern
   * @param input the input string
   * @return true if input matches the pattern
   */
  boolean evaluate(String pattern, String input);
}
