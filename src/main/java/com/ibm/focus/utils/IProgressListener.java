package com.ibm.focus.utils;

/**
 * Receives progress levels, notes and completion, and tells the caller whether the task was
 * canceled.
 */
public interface IProgressListener {
    void onProgressUpdated(long newLevel);

    void onProgressUpdated(long newLevel, String note);

    void onMaximumUpdated(long max);

    void onNoteUpdated(String note);

    void onCompletion();

    void onRefresh(long max, boolean increment);

    void onRefresh(String title, String firstNote, long max);

    void onRefresh(String title, String actiobName, long max,
                   boolean disregardDependent);
    
    /**
     * Callers can poll this to stop work early.
     */
    boolean isCanceled();
    
    /**
     * Maximum number of unit increments.
     */
    int getMaximum();
    
    /**
     * Current level of progress.
     * Equals the number of completed unit increments.
     */
    int getCurrentProgressLevel();

    }
