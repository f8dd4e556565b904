/*
 * Base action that works on the rows currently selected in a list selection, reading each selected
 * index from a Rows model in ascending order.
 */
package com.beldevia.ui;

import com.beldevia.db.Rows;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

public abstract class SelectionAction<T> extends AbstractAction {
	private final ListSelectionModel selection;
	private final Rows<? extends T> model;
	public SelectionAction(String label, ListSelectionModel selection, Rows<? extends T> model) {
		super(label);
		this.selection = selection;
		this.model = model;
	}
	protected List<T> getSelections() {
		List<T> selections = new ArrayList<T>();
		// An empty selection gives -1 for both bounds, so the loop is skipped and the list is
		// empty.
		int min = selection.getMinSelectionIndex();
		int max = selection.getMaxSelectionIndex();
		for (int row = min; row <= max; row++) {
			if (selection.isSelectedIndex(row)) {
				selections.add(model.getRow(row));
			}				
		}
		return selections;
	}
}
