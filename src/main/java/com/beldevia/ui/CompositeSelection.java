/*
 * Merges the selections of several list or table views into one read-only list and one change
 * event. Each view gets its selection model from getSelectionModel, which wraps that model in a
 * SelectionHolder. The set holds only the views whose selection is non-empty, and the combined
 * list reads from that set.
 */
package com.beldevia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;

/** Combines {@link Selection}s of list and table views into one.
 */
public class CompositeSelection<T> implements Selection<T> {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	
	private final Set<Selection<T>> selections = new HashSet<Selection<T>>();
	private final View view = new View();

    public ListSelectionModel getSelectionModel(RowSorter<?> sorter, TypedListModel<T> model) {
        ListSelectionModel selectionModel = new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                // Setting a selection interval clears every view first, so a fresh selection in
                // one view replaces the others.
                CompositeSelection.this.clearSelection();
                super.setSelectionInterval(index0, index1);
            }};
        final Selection<T> selection = new SelectionHolder<T>(selectionModel, sorter, model);
        selection.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The set holds only non-empty selections, and the cached list is dropped so the
                // next read rebuilds it.
                if (selection.getSelection().isEmpty())
                    selections.remove(selection);
                else
                    selections.add(selection);
                view.cache = null;
                // With both values null, PropertyChangeSupport still notifies listeners on each
                // change.
                support.firePropertyChange("selection", null, null);
            }});
        return selectionModel;
    }
	
    /** Returns all the selected objects in the list. */ 
	public List<T> getSelection() {
		return view;
	}
	
	/** Deselects everything. */ 
	public void clearSelection() {
		// Clearing a view fires the listener above, which removes it from the set, so iterating
		// the set directly would fail mid-loop.
		Iterable<Selection<T>> copy = new ArrayList<Selection<T>>(selections);
        for (Selection<T> selection:copy) {
            selection.clearSelection();
        }
	}
	
	/** Adds a listener. */ 
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	/** Removes a listener. */ 
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	
    /** A combined view of the items of all non-empty selections. */  
	private class View extends AbstractList<T> {
		/**
		 * Built on the first get after a change. size always recounts, and because the set is a
		 * HashSet the order of items across views is not fixed.
		 */
		private List<T> cache;
		@Override
		public T get(int index) {
			if (cache == null) {
				cache = new ArrayList<T>();
                for (Selection<T> selection:selections) {
					cache.addAll(selection.getSelection());
				}
			}
			return cache.get(index);
		}
		@Override
		public int size() {
			int count = 0;
            for (Selection<T> selection:selections) {
				count += selection.getSelection().size();
			}
			return count;
		}
	}
}
