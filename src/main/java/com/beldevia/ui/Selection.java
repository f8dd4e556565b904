package com.beldevia.ui;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * getSelection() returns an empty list when nothing is selected; callers test isEmpty().
 */
public abstract interface Selection<T> {

	/** Add a listener for the selection until removed. */
	void addPropertyChangeListener(PropertyChangeListener listener);
	
	/** Remove a listener for the selection. */
	void removePropertyChangeListener(PropertyChangeListener listener);
	
	/** Return the selection as a list - should be new list on each call. */
	List<T> getSelection();
	
	/** Deselect the selection. */
	void clearSelection();
	
}
