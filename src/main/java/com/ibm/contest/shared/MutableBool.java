package com.ibm.contest.shared;

/**
 * A mutable boolean
 *
 *
 */
public class MutableBool {
    
    /** The value */
    private boolean val;
    
    /** 
     * Construct with given initial value
     */
    public MutableBool(boolean initialVal) {
        // Access to the value is not synchronized; threads sharing an instance need their own
        // locking.
        this.val = initialVal;
    }

    /**
     * Set the value
     */
    public void set(boolean newVal) {
        val = newVal;
    }

    /**
     * Get the value
     */
    public boolean get() {
        return val;
    }
}
