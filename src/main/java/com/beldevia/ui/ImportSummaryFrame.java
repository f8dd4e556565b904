/*
 * Builds a plain-text import report from a total file count, a map of failed files to messages and
 * a list of warnings. It shows the report in a scrolling text area and offers Save to a chosen
 * file, Copy to the system clipboard and Close. Save and Copy both use the report as it was built,
 * not the text area's contents.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ImportSummaryFrame extends JFrame {
	
	public ImportSummaryFrame(int total, Map<File, String> errors, ArrayList<String> warnings) {
		super("Import Errors");
		setLayout(new BorderLayout());
		
		// generate text
		final StringBuilder text = new StringBuilder();
		
		text.append("Summary:\n");
		// Successes are the total minus the failures: for example, a total of 10 with 3 error
		// entries gives 7 imported and 3 failed. The map holds one entry per file.
		text.append((total - errors.size()) + " files imported successfully.\n");
		text.append(errors.size() + " files failed.\n");

		// Each heading appears only when its section has entries.
		if (errors.entrySet().size() > 0)
			text.append("\nErrors:\n");
		for(Map.Entry<File, String> e : errors.entrySet()) {
			// Only the file name is printed, not its folder.
			text.append((e.getKey().getName() + "   " + e.getValue() + "\n"));
		}
		
		if (warnings.size() > 0)
			text.append("\nWarnings:\n");
		for(String warning : warnings) {
			text.append(warning + "\n");
		}
		
		JTextArea ta = new JTextArea(text.toString());
		add(new JScrollPane(ta), BorderLayout.CENTER);	
		ta.setRows(20);
		ta.setColumns(150);

		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser chooser = new JFileChooser();

				// A null parent centres the chooser on the screen.
				int result = chooser.showSaveDialog(null);
				if (result != JFileChooser.APPROVE_OPTION)
					return;

				File f = chooser.getSelectedFile();
				if (f == null)
					return;

				try {
					// Try-with-resources closes the writer even if writing fails, and FileWriter
					// replaces any existing file.
					try (Writer output = new BufferedWriter(new FileWriter(f))) {
						output.write(text.toString());
					}
				} catch(IOException ex) {
					new ExceptionDialog(ex);
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				// A null owner means no callback when another program takes over the clipboard.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				    new StringSelection(text.toString()), null);	
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Close")));
		add(buttons, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
