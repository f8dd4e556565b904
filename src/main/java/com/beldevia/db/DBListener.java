/*
 * Callback that receives the added, updated and deleted items of one change.
 */
package com.beldevia.db;

import java.util.Collection;

public interface DBListener<T> {
	void changes(Collection<T> added, Collection<T> updated, Collection<T> deleted);
}
