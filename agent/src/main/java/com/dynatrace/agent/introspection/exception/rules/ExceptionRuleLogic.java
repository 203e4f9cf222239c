/*
 * Decides whether a throwable is kept by running the rules through a matcher, the error variant
 * for errors, and flipping the outcome when the rules are exclude rules.
 */
package com.dynatrace.agent.introspection.exception.rules;

public final class ExceptionRuleLogic {
  
  private final ExceptionRuleMatcher matcher;
  private final ExceptionRuleMatcher errorMatcher;
  private final boolean rulesAreExcludeRules;
  
  public ExceptionRuleLogic(ExceptionRule[] rules, boolean rulesAreExcludeRules) {
    this.matcher = new ExceptionRuleMatcher(rules);
    this.errorMatcher = new ErrorExceptionRuleMatcher(rules, rulesAreExcludeRules);
    this.rulesAreExcludeRules = rulesAreExcludeRules;
  }
  
  public <ArgType> boolean shouldInclude(CachedSupplier<String, ArgType> throwableClassSupplier, CachedSupplier<String, ArgType> messageSupplier,
      boolean isError, ArgType argument) {
    ExceptionRuleMatcher m = isError ? errorMatcher : matcher;
    
    boolean found = m.findMatchingRule(throwableClassSupplier, messageSupplier, argument) != null;
    
    // Example: with exclude rules, a match gives true ^ true = false, so the throwable is dropped;
    // with include rules, no match gives false ^ false = false.
    return found ^ rulesAreExcludeRules;
  }
  
}
