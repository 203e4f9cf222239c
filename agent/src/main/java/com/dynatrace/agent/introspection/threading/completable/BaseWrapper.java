/*
 * Holds one delegate object for wrapper subclasses, exposed through wrapped().
 */
package com.dynatrace.agent.introspection.threading.completable;

class BaseWrapper<T> {

  private final T wrapped;

  BaseWrapper(T wrapped) {
    this.wrapped = wrapped;
  }

  protected final T wrapped() {
    return wrapped;
  }
}
