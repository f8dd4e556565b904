/*
 * Modal-style dialog that shows a selection table of sessions plus a checkbox for removing
 * protected health information. Neither button reports a choice; both only hide the dialog, and
 * the caller then reads the selection and the checkbox through the accessors.
 */
package com.beldevia.ui;

import com.beldevia.data.TestInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Allow a user to select 1 or more test sessions for sending to Support */
public class SelectSessionsDialog extends TDialog {
	private final SelectionTablePanel tablePanel;
	private final JCheckBox removePHI = new JCheckBox("Remove protected health information");

	public SelectSessionsDialog(ContactFrame owner, String title) {
		super(owner, title, true);
		final TDialog dialog = this;
		setResizable(true);
		Box centerPanel = Box.createVerticalBox();
		tablePanel = new SelectionTablePanel();
		centerPanel.add(tablePanel);
		centerPanel.add(removePHI);
		// The checkbox starts checked, so health information is removed unless the user unchecks
		// it.
		removePHI.setSelected(true);
		removePHI.setToolTipText("Uncheck this only if you MUST include subject names or other personal info");
		add(centerPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		JButton b;

		// Attaching only hides the dialog, leaving the table's selections in place for
		// getSelectedSessions.
		buttonPanel.add(b = new JButton(new AbstractAction("Attach selections") {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		}));
		b.setMnemonic(KeyEvent.VK_A);
		b.setToolTipText("Attach the highlighted subject/sessions in each tab to the support request");
			
		buttonPanel.add(b = new JButton(new AbstractAction("Clear selections") {
			public void actionPerformed(ActionEvent e) {
				// Clearing hides the dialog and then empties the table's selections, so the
				// accessors afterwards report nothing selected.
				dialog.setVisible(false);
				tablePanel.clearSelections();
			}
		}));
		b.setMnemonic(KeyEvent.VK_C);
		b.setToolTipText("Clears all attached sessions from the support request");

		add(buttonPanel, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
	}
	
	public boolean areAnySessionsSelected() {
		return tablePanel.areAnySessionsSelected();
	}
	
	public List<TestInfo> getSelectedSessions() {
		return tablePanel.getSelectedSessions();
	}
	
	/**
	 * Reads the checkbox state live, so it is meaningful after the dialog has been hidden.
	 */
	public boolean isPHIRemoved() {
		return removePHI.isSelected();
	}
}
