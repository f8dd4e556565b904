/*
 * Reads the install log after an update, keeps only the most recent install run, and builds and
 * shows a frame only when that part contains "ERROR". A signature-verification failure gets a
 * short message saying the download will be retried, while any other error gets an explanation
 * plus the log excerpt in a scrolling text area. Both cases offer Close, Manual update (told
 * whether the signature failed), help, and a send-to-support button carrying the log excerpt.
 */
package com.beldevia.ui;

import com.beldevia.util.DownloadUpdate;
import com.beldevia.util.FileUtility;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UpdateErrorFrame extends TFrame {
	public UpdateErrorFrame() {
		super("Install Results");
		String lastInstallLogEntry;
		// If the log cannot be read, an error dialog is shown and the constructor returns without
		// building or showing the frame.
		try {
			lastInstallLogEntry = FileUtility.readTextFile(Platform.getInstallLogPath());
		} catch (Exception e) {
			new ErrorDialog(e, "Install Log read failed\n\n" +
					"Could not read '" + Platform.getInstallLogPath() + "\n");
			return;
		}
		
		// Keeps the part from the last "### Started install at" marker; a log without one is kept
		// whole.
		lastInstallLogEntry = lastInstallLogEntry.substring(
			Math.max(0, lastInstallLogEntry.lastIndexOf("### Started install at")));
		
		// Returning here leaves the frame empty and never shown.
		if (lastInstallLogEntry.indexOf("ERROR") == -1) return; // no error found
		
		// Kept final so the Manual update action below can pass it on.
		final boolean sigFailed = lastInstallLogEntry.contains("Signature verification failed!");
		setLayout(new BorderLayout(10, 10));
		
		if (sigFailed) {
			final String text = "The T.O.V.A. update was not downloaded successfully and " +
				"could not be installed. The update files were deleted, and the T.O.V.A. " +
				"will now try to download the update again.\n\n" +
				"If update fails again, you may want to use a more reliable network " +
				"connection (wired instead of Wi-Fi, for instance) or download and install " +
				"the update manually from " + DownloadUpdate.getUpdateURL()+".cgi" +
				"\n\nChoose 'Manual Update' to close the T.O.V.A. and open " +
				"this link in your browser.";
			
			add(NarrowOptionMessage.get(text), BorderLayout.CENTER);
		} else {
			setPreferredSize(new Dimension(800, 600));
			final String text = "<html>" +
				"The T.O.V.A. updater encountered an error " +
				"and may not have updated the " +
				"T.O.V.A. successfully.<br><br>" +
				"Choose 'Manual Update' to re-run the install " +
				"manually, which may give more information about the problem." +
				"<br><br>" +
				"<b>NOTE: To update the T.O.V.A. manually, you must have "+
				"Administrator permissions to this system.</b>";
			
			add(new JLabel(text), BorderLayout.NORTH);
			
			// The text area is created with 50 rows and 10 columns, and word wrapping keeps long
			// log lines inside the 800x600 preferred size.
			JTextArea ta = new JTextArea(lastInstallLogEntry, 50, 10);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setEditable(false);
			
			JScrollPane sp = new JScrollPane(ta);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			add(sp, BorderLayout.CENTER);
		}
		
		JPanel p = new JPanel();
		JButton b;
		p.add(b = new JButton(new DisposeAction(this, "Close")));
		b.setMnemonic(KeyEvent.VK_C);
		getRootPane().setDefaultButton(b);
		p.add(b = new JButton(new AbstractAction("Manual update") {
					public void actionPerformed(ActionEvent e) {
						DownloadUpdate.manualUpdate(sigFailed);
					}
				}));
		b.setMnemonic(KeyEvent.VK_M);
		p.add(getHelpButton());
		p.add(TechSupportFrame.getSendButton(this, lastInstallLogEntry));
		
		add(p, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
