/*
 * Presents the selected rows of a ListSelectionModel as a lazily computed list of model elements.
 * Each selected view row is mapped through the optional RowSorter to a TypedListModel index. Every
 * selection event drops the cached elements and size and fires a "selection" property change, so
 * listeners re-read the list.
 */
package com.beldevia.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * SelectionHolder stores a selection list, the same way that {@link TypedListModel} maps indexes back to elements.
 */
public class SelectionHolder<T> implements Selection<T> {
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final Cache selection = new Cache();
	private final ListSelectionModel selectionModel;
	private final RowSorter<?> sorter;
	private final TypedListModel<T> model;

	public SelectionHolder(ListSelectionModel selectionModel, RowSorter<?> sorter, TypedListModel<T> model) {
		this.selectionModel = selectionModel;
		this.sorter = sorter;
		this.model = model;
		selectionModel.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				selection.cache = null;
				selection.size = null;
				// PropertyChangeSupport still fires with null old and new values, since it
				// suppresses only equal non-null values.
				support.firePropertyChange("selection", null, null);
			}
		});
	}

	public List<T> getSelection() {
		// Always the same Cache object, whose contents are recomputed after each invalidation, so
		// a held reference tracks later selections.
		return selection;
	}

	public void clearSelection() {
		selectionModel.clearSelection();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * get and size are computed and cached independently. Both scan only the range between the
	 * minimum and maximum selected indexes.
	 */
	private class Cache extends AbstractList<T> {
		public List<T> cache;
		public Integer size;

		@Override
		public T get(int index) {
			if (cache == null) {
				cache = new ArrayList<T>();
				// if anything is selected, figure out what it is
				if (!selectionModel.isSelectionEmpty()) {
					// On an empty selection the cache stays empty, so any get throws
					// IndexOutOfBoundsException.
					fill(selectionModel.getMinSelectionIndex(), selectionModel.getMaxSelectionIndex());
				}
			}
			return cache.get(index);
		}

		@Override
		public int size() {
			if (size == null) { size = count(selectionModel.getMinSelectionIndex(), selectionModel.getMaxSelectionIndex()); }
			return size;
		}

		private void fill(int i, int max) {
			for (; i <= max; i++) {
				if (selectionModel.isSelectedIndex(i)) {
					int modelIndex = i;
					// Converts a view row to a model row: in a sorted table view row 2 may be
					// model row 5, and that model element is what gets stored.
					if (sorter != null) { modelIndex = sorter.convertRowIndexToModel(i); }
					cache.add(model.getElementAt(modelIndex));
				}
			}
		}

		private int count(int i, int max) {
			int count = 0;
			// An empty selection reports -1 as its minimum index, giving size 0.
			if (i == -1) { return count; }
			for (; i <= max; i++) {
				if (selectionModel.isSelectedIndex(i)) { count++; }
			}
			return count;
		}
	}
}
