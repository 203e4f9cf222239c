/*
 * Supplies a shared enumeration that never has elements; instance() returns one raw-typed
 * singleton cast to any element type, and nextElement always throws.
 */
package com.dynatrace.agent.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration that does not provide any elements.
 *
 */
public class EmptyEnumeration<T> implements Enumeration<T> {
	
	private static final Enumeration INSTANCE = new EmptyEnumeration<Object>();
	
	@SuppressWarnings("unchecked")
	public static <T> Enumeration<T> instance() {
		return INSTANCE;
	}

	@Override
	public boolean hasMoreElements() {
		return false;
	}

	@Override
	public T nextElement() {
		throw new NoSuchElementException();
	}

}
