/*
 * Builds accessors for static methods and fields of a given Class, running each lookup through
 * AbstractReflectiveInvoker's doGetMethod/doGetField and handing the result, with a null receiver,
 * to the shared accessor builders. A null target skips the lookup entirely. Constructor lookups
 * always throw. publicOnly() creates, once, a derived invoker whose supplier projects every
 * reflector to its public-only view and whose prefix is "public static ".
 */
package com.dynatrace.agent.util.reflector.invoker;

import com.dynatrace.agent.util.reflector.ReflectorInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSupplierInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StaticReflectiveInvoker extends AbstractReflectiveInvoker<Class<?>> {
  private static final String PREFIX_STATIC = "static ";
  private static final String PREFIX_PUBLIC_STATIC = "public static ";

  /**
   * Passed as the receiver to every accessor builder, because static members are used without an
   * instance.
   */
  private static final Object STATIC = null;

  /**
   * Stays null until the first publicOnly() call, which then stores the derived invoker here.
   */
  private StaticReflectiveInvoker publicInvoker;

  StaticReflectiveInvoker(ReflectorInterface reflector, LogHandlerInterface log) {
    super(PREFIX_STATIC, reflector, log);
  }

  public StaticReflectiveInvoker(ReflectorSupplierInterface reflector, LogHandlerInterface log) {
    super(PREFIX_STATIC, reflector, log);
  }

  /**
   * Used only by publicOnly() so the derived invoker carries the "public static " prefix instead
   * of "static ".
   */
  private StaticReflectiveInvoker(String prefix, ReflectorSupplierInterface reflector, LogHandlerInterface log) {
    super(prefix, reflector, log);
  }

  @Override
  public <T> MethodAccessorInterface<T> getMethod(Class<T> returnType, Class<?> target, String methodName,
      Class<?>... signature) {
    // With a null target no lookup is attempted; a null method is still passed on together with
    // the name, signature and target.
    Method method = target == null ? null : doGetMethod(target, methodName, signature);
    return getMethodAccessor(method, returnType, STATIC, methodName, signature, target);
  }

  @Override
  public <T> MethodAccessorInterface<T> getMethod(Class<T> returnType, Class<?> target, String methodName,
      String... signature) {
    Method method = target == null ? null : doGetMethod(target, methodName, signature);
    return getMethodAccessor(method, returnType, STATIC, methodName, signature, target);
  }

  @Override
  public MethodAccessorInterface<Void> getVoidMethod(Class<?> target, String methodName, Class<?>... signature) {
    Method method = target == null ? null : doGetMethod(target, methodName, signature);
    return getVoidMethodAccessor(method, STATIC, methodName, signature, target);
  }

  @Override
  public MethodAccessorInterface<Void> getVoidMethod(Class<?> target, String methodName, String... signature) {
    Method method = target == null ? null : doGetMethod(target, methodName, signature);
    return getVoidMethodAccessor(method, STATIC, methodName, signature, target);
  }

  @Override
  public <T> FieldAccessorInterface<T> getField(Class<T> type, Class<?> target, String fieldName) {
    Field field = target == null ? null : doGetField(target, fieldName);
    return getFieldAccessor(field, type, STATIC, fieldName, target);
  }

  @Override
  public <T> ConstructorAccessorInterface<T> getConstructor(Class<T> type) {
    // A class target has no constructor to call statically, so both constructor overloads throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("No static constructors supported");
  }

  @Override
  public <T> ConstructorAccessorInterface<T> getConstructor(Class<T> type, Class<?>... signature) {
    throw new UnsupportedOperationException("No static constructors supported");
  }

  @Override
  public StaticReflectiveInvoker publicOnly() {
    // On later calls the stored invoker is returned, so repeated publicOnly() calls yield the same
    // instance.
    StaticReflectiveInvoker existing = publicInvoker;
    StaticReflectiveInvoker invoker;
    if (existing == null) {
      // projectPublic calls reflector.get().publicOnly() on each get(), so the derived invoker
      // follows whichever reflector this invoker's supplier currently returns.
      publicInvoker = invoker = new StaticReflectiveInvoker(PREFIX_PUBLIC_STATIC,
          ReflectorSuppliers.projectPublic(reflector), log);
    } else {
      invoker = existing;
    }
    return invoker;
  }
}
