/*
 * Wraps an Enumeration and, once the wrapped elements run out, yields one extra element unless an
 * element equal to it was already returned. A seen flag is set in either case, when a wrapped
 * element equals the extra one or when the extra one is returned, and after that the extra element
 * is no longer offered. A null wrapped enumeration yields just the extra element.
 */
package com.dynatrace.agent.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The resulting Enumeration includes the additional element, if the original Enumeration does not contain it
 */
public class ExtendableEnumeration<T> implements Enumeration<T> {
    private final Enumeration<T> enumeration;
    private final T additionalElement;
    /**
     * Never reset, so the extra element is appended at most once per instance.
     */
    private boolean seen = false;

    public ExtendableEnumeration(Enumeration<T> enumeration, T additionalElement) {
        super();
        this.enumeration = enumeration;
        this.additionalElement = additionalElement;
    }

    private boolean hasAdditionalElement() {
        return (!seen && additionalElement != null);
    }

    private T getAdditionalElement() {
        seen = true;
        return additionalElement;
    }

    @Override
    public boolean hasMoreElements() {
        if (enumeration == null)
        {
            return hasAdditionalElement();
        } else {
            return (enumeration.hasMoreElements() || hasAdditionalElement());
        }
    }

    @Override
    public T nextElement() {
        if (enumeration == null)
        {
            if (!seen) {
                return getAdditionalElement();
            } else {
                throw new NoSuchElementException();
            }
        } else {
            if (enumeration.hasMoreElements()) {
                T elem = enumeration.nextElement();
                // Example: wrapped a,b with extra b yields a,b; with extra c it yields a,b,c. A
                // null wrapped element makes this equals call throw NullPointerException.
                if (elem.equals(additionalElement)) {
                    seen = true;
                }
                return elem;
            } else if (hasAdditionalElement()) {
                return getAdditionalElement();
            } else {
                throw new NoSuchElementException();
            }
        }
    }

}
