/*
 * Modal dialog for choosing sessions to attach to a support request and for deciding whether
 * protected health information is removed. Both buttons close the dialog, which ends the caller's
 * modal wait. The caller then reads areAnySessionsSelected, getSelectedSessions and isPHIRemoved.
 * "Clear selections" also empties the table panel's selections, so those reads report nothing
 * chosen.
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

/** Dialog for selecting sessions to attach to a support request.
 */
public class SelectSessionsDialog extends TDialog {
	
	private final SelectionTablePanel tablePanel;
	/**
	 * Starts checked, so removal is the default unless the user unchecks it.
	 */
	private final JCheckBox removePHI = new JCheckBox("Remove protected health information");
	
    public SelectSessionsDialog(ContactFrame owner, String title){
		super(owner, title, true);
		
		// Inside the anonymous actions, this refers to the action itself, so the dialog is
		// captured here.
		final SelectSessionsDialog dialog = this;

		final Box centerPanel = Box.createVerticalBox();
		tablePanel = new SelectionTablePanel();
		centerPanel.add(tablePanel);
		centerPanel.add(removePHI);
		removePHI.setSelected(true);
		removePHI.setToolTipText("Uncheck this only if you MUST include subject names or other personal info");

		add(centerPanel, BorderLayout.CENTER);
		
		final JPanel buttonPanel = new JPanel();

		JButton b;
		buttonPanel.add(b = new JButton(new AbstractAction("Attach selections") {
			public void actionPerformed(ActionEvent e) {
				// Only hides the dialog; the selections stay in place for the caller to read.
				dialog.setVisible(false);
			}			
		}));
		b.setMnemonic(KeyEvent.VK_A);
		b.setToolTipText("Attach the highlighted subject/sessions in each tab to the support request");

		buttonPanel.add(b = new JButton(new AbstractAction("Clear selections") {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				// Clears the highlighted rows in each tab, which detaches every session.
				tablePanel.clearSelections();
			}			
		}));
		b.setMnemonic(KeyEvent.VK_C);
		b.setToolTipText("Clears all attached sessions from the support request");
		
		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		// A null argument centers the dialog on the screen.
		setLocationRelativeTo(null);

	}

	public boolean areAnySessionsSelected(){
		return tablePanel.areAnySessionsSelected();
	}
	
	public List<TestInfo> getSelectedSessions(){
		return tablePanel.getSelectedSessions();
	}
	
	public boolean isPHIRemoved(){ return removePHI.isSelected(); }
	
}
