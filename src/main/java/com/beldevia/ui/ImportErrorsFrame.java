/*
 * Shows a window listing, per file, the error message from the given map, one "name<TAB>message"
 * row each, plus a Copy button that puts the same rows, newline-terminated, on the system
 * clipboard. Both the list and the copied text follow the map's own iteration order. The frame
 * packs, centres and shows itself from its constructor.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImportErrorsFrame extends JFrame
{
	public ImportErrorsFrame(final Map<File,String> problems)
	{
		super("Import Errors");

		JPanel p = new JPanel();
		DefaultListModel errorListModel = new DefaultListModel();
		for (Map.Entry<File,String> e : problems.entrySet()) {
			// Only the file's name, not its path, is shown, so two files with the same name in
			// different folders give identical-looking rows.
			errorListModel.addElement(e.getKey().getName() + "\t" + e.getValue());
		}
		p.add(new JScrollPane(new JList(errorListModel)));
		add(p);
		
		JPanel p2 = new JPanel();
		p2.add(new JButton(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent e) {
					// Rebuilt from the map at click time, so later changes to the map show up in
					// the copy but not in the list.
					StringBuffer problemText = new StringBuffer();
					for (Map.Entry<File,String> entry : problems.entrySet()) {
						problemText.append(entry.getKey().getName()).append("\t")
							.append(entry.getValue()).append("\n");
					}
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(problemText.toString()), null);
				}
			}
			));
		p2.add(new JButton(new DisposeAction(this, "Close")));
		
		add(p2, BorderLayout.SOUTH);
		pack();
		
		setLocationRelativeTo(null);
		setVisible(true);
		
	}

}
