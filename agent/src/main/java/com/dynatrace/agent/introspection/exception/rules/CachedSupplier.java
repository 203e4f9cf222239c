package com.dynatrace.agent.introspection.exception.rules;

/*
 * this class is meant to cache expensive calculations between calls.
 * this class should be used similar to a lambda
 * 
 * the only method that needs to be implemented is calculateValue,
 * but you'll have to create a new class like this:
 * 
 * new CachedSupplier<ReturnType, ArgType>() {
 *   @Override
 *   protected ReturnType calculateValue(ArgType arg) {
 *     // the expensive calculation goes here
 *   }
 * }
 * 
 * the ArgType is an optional argument that can be passed to getValue
 * if not needed use Void
 */

public class CachedSupplier<ReturnType, ArgType> {
  
  private boolean requested;
  private ReturnType value;
  
  protected CachedSupplier() {
  }
  
  /**
   * A supplier built with a value never calls calculateValue, even when the value is null.
   */
  public CachedSupplier(ReturnType value) {
    this.value = value;
    this.requested = true;
  }
  
  /**
   * The first call fixes the result, including a null one; later arguments are ignored. Not
   * synchronized, so concurrent first calls may both calculate.
   */
  public final ReturnType getValue(ArgType argument) {
    if(requested == false) {
      requested = true;
      value = calculateValue(argument);
    }
    return value;
  }
  
  /*
   * this method should be overridden in
   * an anonymous class as shown in the comment
   * at the top of this file
   */
  protected ReturnType calculateValue(ArgType argument) {
    return null;
  }
  
}
