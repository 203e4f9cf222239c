/*
 * Holds a mutable int so that code can update a value another holder of the same reference reads.
 * It has no synchronization. Equality and hash code depend only on the current value, so changing
 * it while the object sits in a hash-based collection breaks lookups.
 */
package com.dynatrace.agent.util;

public final class IntReference {

    private int val;

    public IntReference() {
        this(0);
    }

    public IntReference(int inital) {
        val = inital;
    }

    public void set(int val) {
        this.val = val;
    }

    public int get() {
        return val;
    }

    public void decrement(){
        val--;
    }

    public void increment(){
        val++;
    }

    /**
     * Returns the value from before the increment.
     */
    public int getAndIncrement() {
        return val++;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + val;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        IntReference other = (IntReference)obj;
        if (val != other.val) {
            return false;
        }
        return true;
    }

}
