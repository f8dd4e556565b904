/*
 * Shows device details read from the T.O.V.A. USB device in a read-only text area styled like a
 * label. refresh clears the text and queues this panel with USBD.queue, together with a handler
 * for a lost connection. On success, run appends the serial number, credits, keyspace offsets,
 * hint and ordering messages to txt. On failure, the handler appends a message that depends on the
 * cause. Both paths then call showText, which copies txt into the area on the Swing event thread.
 */
package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.usbd.OrderingProtocolMessage;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadFirmwareException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;

import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This is a {@link javax.swing.JTextArea} for showing the ordering keys from the USB device.
 */
@SuppressWarnings("serial")
public class OrderingKeysPanel extends JTextArea implements USBDCommand {
	/**
	 * Built up by run and by the lost-connection handler; each copies it into the text area.
	 */
	private String txt = "";
	
	public OrderingKeysPanel() {
		super("Loading...", 10, 50);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JLabel label = new JLabel();
		// The label's background and font make the text area look like a plain label.
		setBackground(label.getBackground());
		setFont(label.getFont());
		refresh();
	}
	
	/**
	 * Null parts become empty strings, so addLine(null, "msg") appends " msg\n" and
	 * addLine("Number of credits:", 5) appends "Number of credits: 5\n".
	 */
	private void addLine(String x, Object y) {
		if (x == null)
			x = "";
		if (y == null)
			y = "";
		txt += x + " " + y.toString() + "\n";
	}
	
	@Override public void run(USBD device)
	throws USBDException, IOException {
		// Only the serial read falls back to "unknown"; a failure in any later read leaves run
		// before showText.
		try {
			addLine("T.O.V.A. USB device serial number:",
	                USBDCommands.serial.run(device));
		} catch (USBDException e) {
			addLine("T.O.V.A. USB device serial number:", "unknown");
		}
		txt += "\n";
		
		addLine("Number of credits:",
                USBDCommands.credit.run(device));
		txt += "\n";
		
		USBDCommands.KeyspaceOffsets offset = USBDCommands.getKeyspaceOffsets.run(device);
		addLine("Server order number:", Integer.toString(offset.server));
		addLine("Device order number:", Integer.toString(offset.device));
		
		int hint = USBDCommands.getKeyspaceOffsetHint.run(device);
		addLine("Device Keyspace Offset Hint:", Integer.toString(hint));
		
		txt += "\n";
		
		int count = 0;
		// Codes are numbered from 1, because count is incremented before it is formatted.
		for (OrderingProtocolMessage msg : USBDCommands.getMessages(0).run(device))
			addLine(String.format("Ordering code %d:", ++count), msg);
		
		showText();
	}

	private void showText() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Moving the caret to the start scrolls the area back to the top after the text is
				// replaced.
				setText(txt);
				setCaretPosition(0);
			}
		});
	}
	
	public final void refresh() {
		setText("");
		// txt is reset so that a repeated refresh does not append to the previous text.
		txt = "";
		USBD.queue(new USBD.ExceptionHandler() {
			@Override
			public void lostConnection(Exception cause) {
				if (cause instanceof USBDDeviceMissingException) {
					addLine(" ", cause.getMessage());
					addLine("Last serial number:", Prefs.getPrefs().getLastSerialNumber());
					addLine("Last report type:", Prefs.getPrefs().getLastReportType());
				} else if (cause instanceof USBDBadFirmwareException) {
					addLine(null, cause.getMessage());
				} else {
					// Only causes other than a missing device or bad firmware open an error
					// dialog.
					new ErrorDialog(cause, "");
					addLine(null, "Failed to reach USB device.");
				}
				showText();
			}
		}, this);
	}
}
