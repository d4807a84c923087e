/*
 * Holds a finished process's output, timeout flag, running time and exit code, and decides at
 * construction whether the run counts as a failure. The end-data constructor checks the output
 * policy first, then the timeout or the exit code. The IOException constructor always records a
 * failure, and the protected constructor never does. Callers then use throwCheckedIfFailed or
 * throwUncheckedIfFailed to raise the stored failure; on success both return this, so calls can be
 * chained.
 */
package com.ibm.contest.shared.controlledprocess;

import java.io.IOException;

public class ProcessResults {

    public final String stdout;
    public final String stderr;

    public final boolean timeouted;
    
    public final long totalRunningTime;

    private final int exitCode;    
    private final boolean exitCodeAvailable;
    
    private final ProcessException failure; // exactly when process was deemed a failure; null when process is deemed to be a success.
    
    /** create ProcessResults for process that threw an IOException during execution */
    ProcessResults(IOException e) {
        this.stdout = null;
        this.stderr = null;
        this.timeouted = false;
        // -1 marks that no running time was measured, because the process ended with an
        // IOException.
        this.totalRunningTime = -1L;
        this.exitCode = 0;
        this.exitCodeAvailable = false;
        this.failure = new ProcessException(e);
    }
    
    ProcessResults(ProcessEndData data, OutputPolicy outputPolicy, boolean allowTimeout, boolean allowBadExitCode) {
        this.stdout = data.stdout;
        this.stderr = data.stderr;
        this.timeouted = data.timeouted;
        this.totalRunningTime = data.runtime;
        this.exitCode = data.exitCode;
        this.exitCodeAvailable = true;
        
        // The policy returns a message when it rejects stdout or stderr, and that message wins
        // over any timeout or exit-code check.
        String errorMsg = outputPolicy.returnErrorMsgIfDoesntAllow(stdout, stderr);
       
        if (errorMsg==null) {
            // A timed-out run never has its exit code checked, so a nonzero code after a timeout
            // is not by itself a failure.
            if (data.timeouted) {
                if (!allowTimeout) 
                    errorMsg = "process timeouted";
            } else { // didn't timeout
                if ((data.exitCode != 0) && !allowBadExitCode) {
                    errorMsg = "bad exit code";
                }
            }
        }
        
        if (errorMsg==null) {
            failure = null;
        } else {
            failure = new ProcessException(errorMsg);
        }
    }
    
    protected  ProcessResults(String stdout, String stderr, boolean timeouted, long totalRunningTime) {
        this.stdout= stdout;
        this.stderr= stderr;
        this.timeouted= timeouted;
        this.totalRunningTime= totalRunningTime;
        // exitCode is left at 0 but marked unavailable, so getExitCode throws instead of returning
        // it.
        this.exitCode = 0;
        this.exitCodeAvailable = false;
        this.failure = null;
    }
    
    /** If <code>this</code> implies failure, throw a ProcessException.  Else, return <code>this</code> */
    public ProcessResults throwCheckedIfFailed() throws ProcessException {
        if (failure!=null)
            throw failure;
        return this;
    }
    
    /** If <code>this</code> implies failure, throw a RuntimeException
     * that wraps a ProcessException.  
     */
    public ProcessResults throwUncheckedIfFailed() {
        if (failure!=null)
            throw new RuntimeException(failure);
        return this;
    }

    public int getExitCode() {
        if (exitCodeAvailable) {
            return exitCode;
        }
        // Reached for results built from an IOException or by the protected constructor, where no
        // exit code is recorded.
        throw new AssertionError();
    }
}
