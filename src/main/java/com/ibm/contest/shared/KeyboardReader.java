package com.ibm.contest.shared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A source for reading lines from the keyboard.
 * This class is intended for direct call of one of its static-like
 * methods.
 *
 */
public class KeyboardReader {

    /**
     * One shared buffered reader over System.in. Separate readers would each buffer ahead and lose
     * input the other had already taken.
     */
    private static BufferedReader keyboardReader =
        new BufferedReader(new InputStreamReader(System.in));

    /**
     * read a line from the keyboard, blocking if no input is available
     *
     * @return the line read, not including any end-of-line characters,
     *     or null if the stream has ended
     */
    public static String readLine() {
        try {
            return keyboardReader.readLine();
        } catch (IOException e) {
            // Rethrown unchecked so callers need no try block; the end of input is still signalled
            // by null, not by an exception.
            throw new RuntimeException("keyboard reader threw IOException: " +
                                       e);
        }
    }
}
