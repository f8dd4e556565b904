package com.beldevia.util;

/**
 * Reports the progress of a long operation (opening or upgrading the database,
 * a firmware update). Implementations may be called from any thread.
 */
public interface Progress {
	/** Begin reporting: show the progress indicator. */
	public void activate();
	/** Operation done: stop reporting. */
	public void done();
	/** @return true once the user has canceled the operation. */
	public boolean isCanceled();
	/** Describe the current step. */
	public void setNote(String note);
	/** Set the number of steps; until then the progress is indeterminate. */
	public void setMaximum(int max);
	/** Set the number of steps done. */
	public void setProgress(int progress);
	/** One more step done. */
	public void step();
}
