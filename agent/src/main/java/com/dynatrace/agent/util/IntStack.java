package com.dynatrace.agent.util;

/**
 * Since we are only using int values here, we can abandon the generics and just
 * create efficient stack for storing primitive values.
 * 
 */
public final class IntStack {

    private int[] theStack;
    private int stackPosition = 0;

    public IntStack(int capacity) {
        // Non-positive capacity falls back to 5, so doubling never starts from zero.
        if (capacity < 1) {
            capacity = 5;
        }

        theStack = new int[capacity];
    }

    /**
     * Push a new element on this stack.
     * 
     * @param element
     */
    public void push(int element) {
        ensureCapacity();
        theStack[stackPosition++] = element;
    }

    /**
     * Remove the top element from this stack.
     * 
     * @return the top element
     * @throws IllegalStateException
     *             if the stack is empty.
     */
    public int pop() {
        if (stackPosition == 0)
            throw new IllegalStateException("Unable to pop element from an empty stack");

        return theStack[--stackPosition];
    }

    /**
     * Read the element from the top of the stack.
     * 
     * @return the stack top
     * @throws IllegalStateException
     *             if the stack is empty or stack size is smaller than depth
     */
    public int peek(int offset) {
        if (isEmpty())
            throw new IllegalStateException("Unable to peek element of an empty stack");

        // Offset 0 is the top; offset must be below size, e.g. size 3 allows 0 to 2. A negative
        // offset is not rejected.
        if (stackPosition - offset <= 0)
            throw new IllegalStateException("Unable to peek element that is " + offset
                    + " elements from the top of the stack. Current stack size: " + size());

        return theStack[stackPosition - offset - 1];
    }
    
    /**
     * Read the element from the top of the stack.
     * 
     * @return the stack top
     * @throws IllegalStateException
     *             if the stack is empty or stack size is smaller then depth
     */
    public int peek() {
        return peek(0);
    }
    
    /** Returns the number of elements on the stack */
    public int size() {
        return stackPosition;
    }

    /** Doubles the size of the stack if it is full. */
    private void ensureCapacity() {
        if (stackPosition >= theStack.length) {
            // Doubling keeps pushes amortized constant time.
            int[] newIntArray = new int[theStack.length * 2];
            System.arraycopy(theStack, 0, newIntArray, 0, theStack.length);
            theStack = newIntArray;
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Indexes from the bottom and is not bounded by size, so stale slots above the top can be
     * read.
     */
    public int get(int i) {
        return theStack[i];
    }

    public void clear() {
        // Elements are not erased, only the position reset.
        stackPosition = 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < stackPosition; i ++) {
            if (i > 0) {
                sb.append(", ");
            }
            
            sb.append(theStack[i]);
        }
        sb.append("]");
        
        return sb.toString();
    }
}
