/*
 * Shows the readme text of a downloaded update in a read-only, word-wrapped, scrollable area,
 * under a label naming the available version, as the step before LicenseFrame. Both the readme
 * path and the version come from the UpdateMonitor, which is handed unchanged to LicenseFrame when
 * the user clicks 'Next'; 'Cancel' just disposes this frame.
 */
package com.beldevia.ui;

import com.beldevia.util.FileUtility;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Show the readme text for the update.
 * 
 */
public class ReadMeFrame extends TFrame {
	
	public ReadMeFrame(final UpdateMonitor updater) {
		super("Updating the T.O.V.A.");
		setPreferredSize(new Dimension(800, 600));
		setLayout(new BorderLayout(10, 10));
		
		JTextArea ta;
		try {
			// The file is read before any component is added, so a read failure stops
			// construction: the error dialog appears and the constructor returns before pack and
			// setVisible, and this frame is never shown.
			ta = new JTextArea(FileUtility.readTextFile(updater.getReadMeFile()), 50, 10);
		} catch (IOException e) {
			new ErrorDialog(e, "Readme file could not be read.");
			return;
		}
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setEditable(false);
		JScrollPane sp = new JScrollPane(ta);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		JLabel l = new JLabel("<html><body>A newer version of the T.O.V.A., " + 
				updater.getAvailableVersion() + ", has been downloaded. " +
				"This is a description of what's included (features, fixes) in this " +
				"update to the T.O.V.A. Click 'Next' to install this update.</body></html>");
		add(l, BorderLayout.NORTH);
		add(sp, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		JButton b;
		buttonPanel.add(b = new JButton(new DisposeAction(this, "Cancel")), BorderLayout.WEST);
		b.setMnemonic(KeyEvent.VK_C);
		buttonPanel.add(b = new JButton(new AbstractAction("Next >>") {
			public void actionPerformed(ActionEvent arg0) {
				// dismiss and go to the next form
				ReadMeFrame.this.dispose();
				new LicenseFrame(updater);
			}
		}), BorderLayout.EAST);
		b.setMnemonic(KeyEvent.VK_N);
		// Making 'Next' the default button lets Enter advance to the license step.
		getRootPane().setDefaultButton(b);
		add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
