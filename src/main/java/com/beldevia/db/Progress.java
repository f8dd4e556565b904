package com.beldevia.db;

/**
 * Interface for reporting the progress of a long database operation
 * that proceeds in phases.
 */
public interface Progress {
    /**
     * Begin reporting. Actually display the progress indicator.
     */
    public void activate();
    /**
     * Start a new phase of the operation. This reports the number of
     * records to be processed in this phase.
     * @param name the name of the phase.
     * @param max the number of records to be processed.
     */
    public void startPhase(String name, int max);
    /**
     * Indicate that a new record has been read.
     * @param note the description of the record that was just read.
     */
    public void setNote(String note);
    /**
     * Operation done, so stop reporting.
     */
    public void done();
}
