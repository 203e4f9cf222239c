/*
 * Passes every lookup to a delegate and runs the result through MakeAccessible, which leaves null
 * untouched and sets the accessible flag only when the member or its declaring class is not
 * public. Exceptions from the delegate propagate unchanged, and the public-only view wraps the
 * delegate's own public-only reflector.
 */
package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A reflector that sets the accessible flags of the reflective members returned from the delegate reflector.
 */
public final class MakeAccessibleReflector implements ReflectorInterface {

    private final ReflectorInterface delegate;

    /**
     * Created on the first publicOnly call and reused afterwards.
     */
    private MakeAccessibleReflector publicOnlyReflector;

    MakeAccessibleReflector(ReflectorInterface delegate) {
        this.delegate = delegate;
    }

    @Override
    public Method getMethod(Class<?> cls, String name) {
        return MakeAccessible.makeAccessible(delegate.getMethod(cls, name));
    }

    @Override
    public Method getMethod(Class<?> cls, String name, Class<?>... params) {
        return MakeAccessible.makeAccessible(delegate.getMethod(cls, name, params));
    }

    @Override
    public Method getMethod(Class<?> cls, String name, String... params) {
        return MakeAccessible.makeAccessible(delegate.getMethod(cls, name, params));
    }

    @Override
    public Field getField(Class<?> cls, String name) {
        return MakeAccessible.makeAccessible(delegate.getField(cls, name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Constructor<?> getConstructor(Class<?> cls) {
        return MakeAccessible.makeAccessible(delegate.getConstructor(cls));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Constructor<?> getConstructor(Class<?> cls, Class<?>... params) {
        return MakeAccessible.makeAccessible(delegate.getConstructor(cls, params));
    }

    @Override
    public ReflectorInterface publicOnly() {
        ReflectorInterface p = publicOnlyReflector;
        if (p == null) {
            // Wraps delegate.publicOnly() rather than the delegate itself, so the visibility
            // restriction comes from the delegate while accessibility handling stays in this
            // layer.
            p = new MakeAccessibleReflector(delegate.publicOnly());
            publicOnlyReflector = (MakeAccessibleReflector) p;
        }
        return p;
    }

}
