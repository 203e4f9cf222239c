/*
 * Enumeration decorator that passes every element through the subclass's inspect method before
 * returning it, so callers receive what inspect returns. hasMoreElements is delegated unchanged.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import java.util.Enumeration;

public abstract class CharSequenceEnumerationWrapper<T extends CharSequence> implements Enumeration<T> {

    private final Enumeration<T> wrappedEnumeration;

    public CharSequenceEnumerationWrapper(final Enumeration<T> wrappedEnumeration) {
        super();
        this.wrappedEnumeration = wrappedEnumeration;
    }

    @Override
    public boolean hasMoreElements() {
        return wrappedEnumeration.hasMoreElements();
    }

    @Override
    public T nextElement() {
        T nextElement = wrappedEnumeration.nextElement();
        // Whatever inspect returns replaces the element, which may be a different sequence.
        nextElement = inspect(nextElement);
        return nextElement;
    }

    public abstract T inspect(T inspectingString);
}
