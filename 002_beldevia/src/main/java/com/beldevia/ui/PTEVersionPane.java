/*
 * Shows in a read-only text pane whether the PTE version recorded in SystemPrefs is at least
 * 8.2-23, and sets the pane's status to match. It observes the single DeviceStatus. refresh shows
 * a checking message, sets UNKNOWN and asks the device to refresh. Each notification runs update,
 * which rebuilds the text from the stored version and boot method. Two buttons open TestPTEDialog,
 * one passing false and the other true.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.util.DeviceStatus;
import com.beldevia.util.StatusListener;
import com.beldevia.util.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class PTEVersionPane extends StatusPane {
	private static final Logger logger = Logger.getLogger(PTEVersionPane.class);
	/**
	 * Registered as an observer in the constructor, so this device's notifications reach update.
	 */
	private DeviceStatus deviceInfo = null;
	private final StyledDocument doc;
	/**
	 * Cleared and refilled on every status change; doc is its styled document, so inserts into doc
	 * appear here.
	 */
	final JTextPane tp = new JTextPane();
	private final Style bold;

	public PTEVersionPane() {
		super("PTE", "Session launch");

		tp.setEditable(false);

		tp.setCaretPosition(0);
		tp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		final JLabel label = new JLabel();
		// Taking a JLabel's background and font makes the read-only pane look like a label rather
		// than an input field.
		tp.setBackground(label.getBackground());
		tp.setFont(label.getFont());

		final JScrollPane jsp = new JScrollPane(tp);
		jsp.setViewportView(tp);
		jsp.setBorder(BorderFactory.createEmptyBorder());
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		deviceInfo = DeviceStatus.getDevice();
		deviceInfo.addObserver(this);

		this.doc = tp.getStyledDocument();
		final SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);

		final Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		// Derived from the default style and drawn bold and red; only the outdated-version warning
		// uses it.
		bold = doc.addStyle("bold", def);
		StyleConstants.setBold(bold, true);
		StyleConstants.setForeground(bold, Color.RED);

		final Box box = Box.createVerticalBox();
		add(box, BorderLayout.CENTER);

		box.add(jsp);
		box.add(specificButtons);

		JButton b;

		specificButtons.add(b = new JButton(new AbstractAction("Test PTE...") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Passes false; the hardware-information button below makes the same call with
				// true.
				TestPTEDialog.checkUSBDAndShow(null, false);
			}
		}));
		b.setMnemonic(KeyEvent.VK_E);

		specificButtons.add(b = new JButton(new AbstractAction("Collect hardware information from PTE...") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				TestPTEDialog.checkUSBDAndShow(null, true);
			}
		}));
		b.setMnemonic(KeyEvent.VK_O);
	}

	@Override
	public void refresh() {
		// Text and status are reset before the device refresh, so this message stays until update
		// replaces it.
		updateStatusText("Checking for attached T.O.V.A. USB device...");
		setState(StatusListener.Status.UNKNOWN);
		deviceInfo.refresh();
	}

	@Override
	public void update(Observable obs, Object obj) {
		// An empty version means EAV testing; returning here also keeps got non-empty, so
		// substring(0, 1) below cannot throw.
		if (SystemPrefs.get().getPTEVersion().isEmpty()) {
			updateStatusText("This T.O.V.A. uses EAV testing.");
			setState(StatusListener.Status.DISABLED);
			return;
		}
		final String got = SystemPrefs.get().getPTEVersion();
		final Version expected = new Version("8.2-23");
		final Version last = new Version(got);

		// Versions comparing at or above 8.2-23 pass first; only lower ones reach the
		// NONE_RECORDED and "unreleased" checks.
		if (last.compareTo(expected) >= 0) {

			updateStatusText("This T.O.V.A. system last booted v." + got + ", the correct PTE version.");

			setState(StatusListener.Status.ALL_GOOD);
		} else if (got.equals(SystemPrefs.NONE_RECORDED)) {
			updateStatusText("No PTE version was recorded. Version will be observed when PTE is next booted.");
			setState(StatusListener.Status.ALL_GOOD);
		} else if (got.equals("unreleased")) {
			updateStatusText("This T.O.V.A. system last booted an unreleased PTE version.");
			setState(StatusListener.Status.DISABLED);
		} else if (!got.substring(0, 1).equals("8")) {
			updateStatusText("This T.O.V.A. system last booted an unknown PTE version, '" + got + "'.");
			setState(StatusListener.Status.UNKNOWN);
		} else {
			// The remaining lower 8.x versions, such as "8.1-5", get a warning whose advice
			// depends on the boot method.
			final StringBuilder sb = new StringBuilder("");
			sb.append("The Precision Test Environment (PTE) last used (" + got + ") is older than the version expected (" + "8.2-23" + ").");
			sb.append("\n\nBefore administering tests, ");
			final SystemPrefs.BootMethod method = SystemPrefs.get().getBootMethod();
			switch (method) {
				case AUTOMATIC:
				case BOOT_MENU:
					sb.append("you should contact T.O.V.A. technical support.");
					break;
				case CD:
					sb.append("be sure to update your T.O.V.A. boot CD.");
					break;
				case FLASH_DRIVE:
					sb.append("be sure to update your T.O.V.A. boot CD or flash drive.");
					break;
			}
			sb.append(" If you have already upgraded the T.O.V.A. application or updated your boot media, clear this warning with 'Test PTE...' or by administering a PTE test session.");
			// Clears the pane so the bold warning is its only content.
			updateStatusText("");

			addText(sb.toString(), bold);

			setState(StatusListener.Status.ERROR);
		}
	}

	/**
	 * Replaces all content with one unstyled run.
	 */
	private void updateStatusText(String text) {
		tp.setText("");
		addText(text, null);
	}

	/**
	 * Appends at the end of the current text and logs the whole content at debug level. A
	 * BadLocationException opens an ErrorDialog instead of propagating, and its message says
	 * 'bold' whatever style was passed.
	 */
	private void addText(String text, Style style) {
		try {
			doc.insertString(tp.getText().length(), text, style);
			logger.debug(tp.getText());

		} catch (final BadLocationException ex) {
			new ErrorDialog(new Exception("Could not add text '" + text + "' with style 'bold'.\n" + ex.getMessage()));
		}
	}
}
