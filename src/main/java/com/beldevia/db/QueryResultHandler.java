package com.beldevia.db;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * For use with QueryThread.  Implementors of this class should be
 * thread safe.
 */
public interface QueryResultHandler
{
	/**
	 * Setup the results.  This will be called from a background thread.
	 * You may do any work you wish at this point.  The method should
	 * return a valid ScrollableResults object else no results will be
	 * found.
	 */
	public ScrollableResults setup(Session session);

	/**
	 * Clear old results.  Called from UI thread.
	 */
	public void clear();

	/**
	 * Add a single new row.
	 */
	public void add(Object[] row);

	/**
	 * All done setting up results.  Called from UI thread.
	 */
	public void finish();
}
