/*
 * Holds one exception filter rule, made of a pattern for the throwable class and one for its
 * message, and orders rules by pattern length so that matchers try shorter patterns first.
 */
package com.dynatrace.agent.introspection.exception.rules;

import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

public final class ExceptionRule implements Comparable<ExceptionRule> {
  
  final BaseStringPattern throwableClass;
  final BaseStringPattern message;
  
  public ExceptionRule(BaseStringPattern throwableClass, BaseStringPattern message) {
    if(throwableClass == null) {
      throw new IllegalArgumentException("throwableClass must not be null");
    }
    if(message == null) {
      throw new IllegalArgumentException("message must not be null");
    }
    // At least one pattern must be set, because the matcher skips unset patterns, so a rule with
    // neither pattern set would match every throwable.
    if(!throwableClass.isSet() && !message.isSet()) {
      throw new IllegalArgumentException("at least one of throwableClass and message patterns must be set");
    }
    
    this.throwableClass = throwableClass;
    this.message = message;
  }
  
  @Override
  public int compareTo(ExceptionRule other) {
    int cmp;
    
    // sort by throwable class length ascending
    if(0 != (cmp = throwableClass.getPattern().length() - other.throwableClass.getPattern().length())) {
      return cmp;
    }
    // sort by message length ascending
    if(0 != (cmp = message.getPattern().length() - other.message.getPattern().length())) {
      return cmp;
    }
    
    return 0;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ExceptionRule [throwableClass=").append(throwableClass).append(", message=").append(message)
    .append("]");
    return builder.toString();
  }
  
}
