package com.dynatrace.agent.util;

import java.util.EmptyStackException;

/**
 * A stack of objects.
 *
 * @param <T> the type of object to hold.
 */
public final class ObjectStack<T> {
	
	/**  The underlying storage. */
	private Object[] data = new Object[4];
	
	/**  The position in the stack. */
	private int pos;
	
	/**
	 * Pushes a new element onto the stack.
	 */
	public void push(T element) {
		// Capacity doubles when full: 4, 8, 16 and so on, so pushes cost constant time on average.
		if (pos == data.length) {
			Object[] newData = new Object[data.length * 2];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		data[pos++] = element;
	}
	
	/**
	 * Obtains the head of the stack without removing it.
	 * @return the head of the stack.
	 * @throws EmptyStackException there are no elements left on the stack.
	 */
	@SuppressWarnings("unchecked")
	public T peek() {
		if (pos == 0) throw new EmptyStackException();
		return (T) data[pos - 1];
	}
	
	/**
	 * Removes the head of the stack.
	 * @throws EmptyStackException there are no elements left on the stack.
	 */
	public void pop() {
		if (pos == 0) throw new EmptyStackException();
		// The popped slot is not cleared, so the array still refers to that element until a later
		// push overwrites it.
		pos--;
	}
	
	/**
	 * Determines if the stack is empty.
	 * @return <code>true</code> if the stack is empty.
	 */
	public boolean isEmpty() {
		return pos == 0;
	}
}
