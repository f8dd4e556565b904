package com.beldevia.db;

/**
 * An object stored in the database that can reload its current state.
 */
public interface Persistent<T> {
	/**
	 * @return this object as it now stands in the database (read in the current session).
	 */
	T load();
}
