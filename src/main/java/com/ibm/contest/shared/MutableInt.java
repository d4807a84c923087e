package com.ibm.contest.shared;

/**
 * class of an integer whose value can be incremented or decremented
 *
 */
public class MutableInt {

    /** The counter */
    private int count;

    public MutableInt() {
        this.count = 0;
    }

    public MutableInt(int initialValue) {
        this.count = initialValue;
    }

    /**
     * Every update wraps silently on int overflow; no method checks bounds.
     */
    public void increment() {
        ++count;
    }

    public void decrement() {
        --count;
    }

    /**
     * a synonym for get
     */
    public int intValue() {
        return count;
    }

    /**
     * Return the value of the counter.
     * Same as intValue().
     */
    public int get() {
        return count;
    }

    public void set(int newValue) {
        count = newValue;
    }

    public void add(int value) {
        count += value;
    }
    
    /**
     * Same as add(-value), including the wrapped result for Integer.MIN_VALUE.
     */
    public void decrease(int value) {
        count -= value;
    }
}
