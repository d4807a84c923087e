/*
 * Reports a failure to find, load or call javac, carrying either a cause or a message.
 */
package com.ibm.contest.shared;

public class JavaCompilerException extends Exception {

    private static final long serialVersionUID = 1L;

    JavaCompilerException(Exception cause) {
        super(cause);
    }

    JavaCompilerException(String msg) {
        super(msg);
    }
}
