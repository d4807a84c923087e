/*
 * Checked exception for failed processes, built only from a message or a wrapped cause.
 */
package com.ibm.contest.shared.controlledprocess;

public class ProcessException extends Exception {
    ProcessException(final String msg) {
        super(msg);
    }
    ProcessException(final Throwable t) {
        super(t);
    }
}
