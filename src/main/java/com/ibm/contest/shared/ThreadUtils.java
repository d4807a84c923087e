package com.ibm.contest.shared;

/**
 * generally-useful utility methods related to threads.
 *
 */
public class ThreadUtils {

    /**
     * Calls Thread.sleep(millis) while ignoring any interruption.
     *
     * The rule is that if the thread is interrupted while sleeping,
     * Thread.sleep() throws InterruptedException, but we ignore this
     * exception.
     *
     * We do it in cases where we do not care whether the thread is
     * interrupted or not in the specified period of wait.
     *
     * Example: consecutive executions of the loop "break if the job
     * was completed". We wish to take short breaks between such
     * executions.
     */
    public static void uninterruptibleSleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // With assertions enabled, an interrupt fails here with AssertionError; otherwise the
            // sleep just ends early. Thread.sleep clears the interrupted status when it throws, so
            // afterwards the thread no longer appears interrupted.
            assert(false);
            // intentionally ignore exception, for the reasons
            // mentioned in the documentation above.
        }
    }

    /**
     * Invoke <code>t.join(millis)</code> while ignoring any
     * interruption.  Example of usage: make sure that <code>t</code>
     * was terminated.
     */
    public static void uninterruptibleJoin(Thread t, int millis) {
        try {
            t.join(millis);
        } catch (InterruptedException e) {
            // Same interrupt handling as uninterruptibleSleep. millis 0 waits with no time limit.
            // Returning does not prove that t has ended; check t.isAlive() where that matters.
            assert(false);
            // intentionally ignore exception, for the reasons mentioned
            // in uninterruptibleSleep()'s documentation.
        }
    }
}
