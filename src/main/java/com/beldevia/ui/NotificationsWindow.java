/*
 * Fetches text messages from a remote address and shows them one per card in a window with back
 * and next buttons and a position label. The constructor first calls getMessages, which builds a
 * hashed query, reads the reply as US-ASCII and splits it on "---". Each piece becomes one card.
 * The 1-based counter i and count are shared by the button handlers and updateStatus, and wrap at
 * both ends in step with CardLayout's own cycling.
 */
package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.util.CheckPassword;
import com.beldevia.util.FileUtility;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class NotificationsWindow extends TFrame {
	private static final Logger logger = Logger.getLogger(NotificationsWindow.class);

	protected final CardLayout cl = new CardLayout();
	protected final JPanel cardPanel = new JPanel(cl);

	private JLabel messageLabel = new JLabel("1 / 0");
	private int count=0;
	/**
	 * 1-based position of the visible message, kept in step with the card shown.
	 */
	private int i=1;

	public NotificationsWindow() {
		super("Notifications");
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(500, 300));

		JButton button;
		Box leftButtons = Box.createHorizontalBox();
		String[] text = getMessages();
		// A failed fetch yields null, so an empty array lets the window still open, with no cards.
		if (text == null)
			text = new String[0];
		count = text.length;
		updateStatus();
		
		leftButtons.add(button = new JButton(new AbstractAction("< Back") {
			public void actionPerformed(ActionEvent e) {
			  cl.previous(cardPanel);
			  --i;
			  // Wraps to the last message, matching CardLayout.previous, which cycles from the
			  // first card to the last; for example, with count 3, i goes 1 to 0 and is reset to
			  // 3.
			  if(i<1)
				  i=count;
			  updateStatus();
			}
		}));
		button.setMnemonic('B');

		leftButtons.add(Box.createHorizontalStrut(5));

		leftButtons.add(button = new JButton(new AbstractAction("Next >") {
			public void actionPerformed(ActionEvent e) {
			  cl.next(cardPanel);
			  ++i;
			  if(i>count)
				  i=1;
			  updateStatus();
			}
		}));
		button.setMnemonic('N');
		
		leftButtons.add(Box.createHorizontalStrut(5));
		leftButtons.add(messageLabel);

		Box rightButtons = Box.createHorizontalBox();
		rightButtons.add(button = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}));
		button.setMnemonic('C');

		JPanel buttonRow = new JPanel(new BorderLayout());
		buttonRow.add(leftButtons, BorderLayout.WEST);
		buttonRow.add(rightButtons, BorderLayout.EAST);

		add(buttonRow, BorderLayout.NORTH);
		add(cardPanel, BorderLayout.CENTER);
		// Cards are named by their 0-based index and added in order, so card k holds message k+1.
		for(int i=0; i<text.length; ++i)
			cardPanel.add(FileViewerFrame.displayText(text[i].trim()), ""+i);

		pack();
		setLocationRelativeTo(null); // center on desktop
		setVisible(true);
	}
	
	private void updateStatus() {
		messageLabel.setText("Message "+i+" / "+count);		
	}

	private String[] getMessages() {
		String SN = "20000";
		String key = "YOUR_DEVICE_KEY";

		String hashedSN;
		try {
			// Joins serial and key with a comma before hashing; any exception shows a dialog and
			// returns null.
			hashedSN = CheckPassword.encrypt(SN + "," + key);
		} catch(Exception ex) {
			new ErrorDialog(ex, "Could not hash device info.");
			return null;
		}
		String queryString = "?sn=" + Prefs.getPrefs().getLastSerialNumber() + "&hash=" + hashedSN;
		String urlText = "https://files.vendor.example/misc/messages" + queryString;
		String msgs = null;
		try {
			logger.info("Checking messages for " + urlText);
			try (InputStream in =(new URL(urlText)).openStream()) {
				msgs = FileUtility.readString(in, "US-ASCII").trim();
			}
		}
		catch(MalformedURLException e1) { new ErrorDialog(e1); }
		catch(IOException e) { new ErrorDialog(e); }
		// Null here means the URL or the read failed, and a dialog has already reported it.
		if (msgs == null) {
			return null;
		}
		// Each "---" separates two messages; whitespace around each piece is trimmed when its card
		// is built.
		return msgs.split("---");
	}
}
