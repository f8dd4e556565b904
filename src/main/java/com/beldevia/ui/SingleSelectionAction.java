/*
 * Base for actions that are enabled only while exactly one element is selected. It listens to a
 * Selection's property changes and hands that single element to perform.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;

/** base class for actions that require one table row to be selected */
public abstract class SingleSelectionAction<T> extends AbstractAction {
	private final Selection<T> selection;
	private final PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			setEnabled(selection.getSelection().size() == 1);
		}
	};

	public SingleSelectionAction(String label, Selection<T> selection) {
		super(label);
		this.selection = selection;
		selection.addPropertyChangeListener(listener);
		// Called once with null so the initial enabled state matches the current selection before
		// any change event.
		listener.propertyChange(null);
	}

	public void actionPerformed(ActionEvent evt) {
		List<T> c = selection.getSelection();
		// Rechecks the count, since the selection may change between enabling and the click.
		if (c.size() == 1) { perform(c.get(0)); }
	}

	protected abstract void perform(T s);
}
