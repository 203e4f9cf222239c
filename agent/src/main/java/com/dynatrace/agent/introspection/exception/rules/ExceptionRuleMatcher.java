/*
 * Finds the first rule, in sorted order, whose set patterns all match a throwable's class name and
 * message; subclasses can override the per-pattern checks.
 */
package com.dynatrace.agent.introspection.exception.rules;

import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

import java.util.Arrays;

public class ExceptionRuleMatcher {
  
  private final ExceptionRule[] rules;
  
  public ExceptionRuleMatcher(ExceptionRule[] rules) {
    // the rules are sorted in an overridable method
    this.rules = rules;
    // Arrays.sort works in place, so the caller's array itself ends up ordered by
    // ExceptionRule.compareTo.
    sort(rules);
  }

  protected void sort(ExceptionRule[] rules) {
    Arrays.sort(rules);
  }
  
  public final <ArgType> ExceptionRule findMatchingRule(CachedSupplier<String, ArgType> throwableClassSupplier, CachedSupplier<String, ArgType> messageSupplier, ArgType argument) {
    ExceptionRule[] localRules = rules;
    for(int i=0; i < localRules.length; i++) {
      ExceptionRule rule = localRules[i];
      // Because of short-circuiting, a supplier is only asked for its value when a rule sets that
      // pattern, and each supplier computes its value at most once across all rules.
      if(
          (!rule.throwableClass.isSet() || checkThrowableClassRule(rule.throwableClass, throwableClassSupplier.getValue(argument))) &&
          (!rule.message.isSet() || checkMessageRule(rule.message, messageSupplier.getValue(argument)))
      ) {
        return rule;
      }
    }
    return null;
  }

  protected boolean checkThrowableClassRule(BaseStringPattern pattern, String input) {
    return pattern.matches(input);
  }
  
  protected boolean checkMessageRule(BaseStringPattern pattern, String input) {
    return pattern.matches(input);
  }
  
}
