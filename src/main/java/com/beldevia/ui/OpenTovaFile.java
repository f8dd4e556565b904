/*
 * Lets the user choose to view, import, or both for one T.O.V.A. file, then acts on that choice
 * when OK is pressed. The view choices read the file with TovaDataReader and open one
 * ViewReportFrame per returned test. The import choices pass the file to ImportManager. Because
 * the constructor builds, sizes, centres and shows the frame itself, callers only need to
 * construct it.
 */
package com.beldevia.ui;

import com.beldevia.data.TestInfo;
import com.beldevia.file.TovaDataReader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog to allow user to choose between view, import, or both.
 */
@SuppressWarnings("serial")
public class OpenTovaFile extends TFrame {
	public OpenTovaFile(final File file) {
		super("Open T.O.V.A. File - '"+file.getName()+"'");
		
		// The group makes the three radio buttons mutually exclusive, so exactly one choice is
		// selected when OK runs.
		ButtonGroup group = new ButtonGroup();
		
		Box vbox = Box.createVerticalBox();
		vbox.add(new JLabel("Please choose whether you would like to view these T.O.V.A. reports " +
							"and/or import them into your database."));
		vbox.add(Box.createVerticalStrut(6));
		
		final AbstractButton viewButton = new JRadioButton("View only");
		viewButton.setSelected(true);		// set default
		vbox.add(viewButton);
		group.add(viewButton);
		
		final AbstractButton viewImportButton = new JRadioButton("Import and view");
		vbox.add(viewImportButton);
		group.add(viewImportButton);
		
		final AbstractButton importButton = new JRadioButton("Import only");
		vbox.add(importButton);
		group.add(importButton);		
		
		add(vbox, BorderLayout.NORTH);
		
		JPanel buttons = new JPanel();		
		JButton button;
		
		buttons.add(button = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				// "Import and view" passes both this check and the one below, so the file is read
				// for viewing before it is handed to the importer.
				if (viewButton.isSelected() || viewImportButton.isSelected()) {
					List<TestInfo> tests = null;
					try {
						tests = TovaDataReader.readFile(new FileInputStream(file), file.getName(), null, null, null);
					} catch (Exception ex) {
						new ErrorDialog(ex);
					}
					
					// Null here means either the reader returned null or an exception was caught
					// above; both cases lead to the not-interpreted message.
					if (tests != null) {
						// these are already interpreted - show report
						for (TestInfo test : tests)
							new ViewReportFrame(test);
					} else {
						// these not interpreted - need to use credit
						new ErrorDialog("This T.O.V.A. 7 data file has not been interpreted, so it cannot be viewed.\n\n" +
										"You can still import the file and use a credit to interpret it at that time.");
					}
				}
				if (importButton.isSelected() || viewImportButton.isSelected()) {
					ImportManager.importFiles(new File[] { file });
				}
				// The frame is disposed after both branches, whether or not reading succeeded.
				dispose();
			}
		}));
		
		button.setMnemonic('O');
		// Pressing Enter in the frame triggers OK.
		getRootPane().setDefaultButton(button);
		buttons.add(button = new JButton(new DisposeAction(this, "Cancel")));
		button.setMnemonic('C');
		buttons.add(getHelpButton());
		add(buttons, BorderLayout.SOUTH);
		// The frame is packed before it is centred, so its final size is known when it is
		// positioned.
		pack();
		setLocationRelativeTo(null);		// center the frame
		setVisible(true);
	}
}
