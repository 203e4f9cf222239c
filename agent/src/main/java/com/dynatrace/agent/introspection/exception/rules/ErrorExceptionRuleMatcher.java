package com.dynatrace.agent.introspection.exception.rules;

import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

/**
 * Used for errors, where only exact class name rules are tested.
 */
public final class ErrorExceptionRuleMatcher extends ExceptionRuleMatcher {
  
  private final boolean rulesAreIncludeRules;
  
  public ErrorExceptionRuleMatcher(ExceptionRule[] rules, boolean rulesAreExcludeRules) {
    super(rules);
    this.rulesAreIncludeRules = !rulesAreExcludeRules;
  }
  
  @Override
  protected boolean checkThrowableClassRule(BaseStringPattern pattern, String input) {
    // specialized logic for errors: only EQUALS rules are matched against the class name,
    // any other rule counts as a match only for include rules
    if(pattern.getMatcher() != MatchType.EQUALS) {
      // Non-EQUALS patterns are not evaluated; include rules count them as matching, exclude rules
      // as not matching.
      return rulesAreIncludeRules;
    }
    return super.checkThrowableClassRule(pattern, input);
  }
  
}
