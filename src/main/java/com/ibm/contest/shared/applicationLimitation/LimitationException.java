/*
 * Checked exception for license queries and parsing, either bare or wrapping the underlying cause.
 */
package com.ibm.contest.shared.applicationLimitation;

@SuppressWarnings("serial")
public class LimitationException extends Exception {
    public LimitationException() {
        super();
    }
    
    public LimitationException(Throwable cause) {
        super(cause);
    }
}
