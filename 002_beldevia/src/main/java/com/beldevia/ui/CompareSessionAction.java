/*
 * Opens a report comparing the selected tests, and is enabled only while between two and four
 * tests are selected.
 */
package com.beldevia.ui;

import com.beldevia.data.TestInfo;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class CompareSessionAction extends AbstractAction {

	private final Selection<TestInfo> selection;
	private final PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			int size = selection.getSelection().size();
			// Three selected tests enable the action; one test or five tests disable it.
			setEnabled(1 < size && size <= 4);
		}};
	
	public CompareSessionAction(String label, Selection<TestInfo> selection) {
		super(label);
		this.selection = selection;
		selection.addPropertyChangeListener(listener);
		// Called with null to set the initial state; the listener never reads its event.
		listener.propertyChange(null);
	}
	
	public void actionPerformed(ActionEvent e) {
		// The report gets a copy, so later selection changes do not alter it.
		new ViewReportFrame(new ArrayList<TestInfo>(selection.getSelection()));
	}
}
