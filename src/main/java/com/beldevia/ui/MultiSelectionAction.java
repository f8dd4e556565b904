package com.beldevia.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * An action that can be performed on the selected items in a multiple-selection
 * list or table. Only enabled if something is selected.
 */
public abstract class MultiSelectionAction<T> extends AbstractAction {

	private final Selection<T> selection;
	private final PropertyChangeListener listener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			setEnabled(selection.getSelection().size() > 0);
		}
	};

	public MultiSelectionAction(String label, Selection<T> selection) {
		super(label);
		this.selection = selection;
		selection.addPropertyChangeListener(listener);
		// The listener ignores its event, so calling it with null sets the initial enabled state
		// before any selection change fires.
		listener.propertyChange(null);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		final List<T> selected = selection.getSelection();
		// The copy lets perform change its list and edit the source model while the live selection
		// shifts.
		if (!selected.isEmpty())
			perform(new ArrayList<T>(selected));
	}

	/**
	 * Will perform the action over all of the selected items.
	 * @param selection A copy of the list of selected items. It is ok to modify this list.
	 */
	protected abstract void perform(List<T> selection);

}
