/*
 * Opens a ViewReportFrame on a copy of the selected tests, and stays enabled only while two or
 * more tests are selected, rechecking on every selection change and once at construction.
 */
package com.beldevia.ui;

import com.beldevia.data.TestInfo;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;

public class CompareSessionAction extends AbstractAction
{

	private final Selection<TestInfo> selection;

	private final PropertyChangeListener listener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			int size = selection.getSelection().size();
			setEnabled(size > 1);
		}
	};

	public CompareSessionAction(String label, Selection<TestInfo> selection){
		super(label);
		this.selection = selection;
		selection.addPropertyChangeListener(listener);
		// The listener ignores its event, so calling it with null sets the initial enabled state
		// before any change fires.
		listener.propertyChange(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		new ViewReportFrame(new ArrayList<TestInfo>(selection.getSelection()));
	}
}
