/*
 * Fills a read-only text area with what a T.O.V.A. USB device reports about ordering: serial
 * number, credits, keyspace offsets and hint, and its ordering codes. refresh clears the text and
 * queues this object as a command with USBD together with a handler. run reads the device, and the
 * handler writes a reason, plus the last known serial number and report type when the device is
 * missing. Both paths build the text in txt and then set it on the event thread in one step, with
 * the caret moved to the top.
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

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OrderingKeysPanel extends JTextArea implements USBDCommand {
  /**
   * Lines collect here and are copied to the area at the end of run() or of the lost-connection
   * handler.
   */
  private String txt = "";

  public OrderingKeysPanel() {
    // Shows Loading... until the queued command sets the real text; 10 rows by 50 columns set the
    // preferred size.
    super("Loading...", 10, 50);
    setEditable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    final JLabel label = new JLabel();
    // Takes a label's background and font so the area reads like plain label text.
    this.setBackground(label.getBackground());
    this.setFont(label.getFont());
    refresh();
  }

  /**
   * Appends one line as x, a space and y; a null part prints as empty, so info(null, msg) gives a
   * line starting with a space.
   */
  private void info(String x, Object y) {
    if (x == null) {
      x = "";
    }
    if (y == null) {
      y = "";
    }
    this.txt += x + " " + y.toString() + "\n";
  }

  public void run(final USBD device) throws USBDException, IOException {
    // A failed serial read is reported as unknown and the other queries still run; failures of the
    // later queries are not caught here.
    try {
      info("T.O.V.A. USB device serial number:", USBDCommands.serial.run(device));
    } catch (final USBDException e) {
      info("T.O.V.A. USB device serial number:", "unknown");
    }
    this.txt += "\n";
    info("Number of credits:", USBDCommands.credit.run(device));
    this.txt += "\n";
    final USBDCommands.KeyspaceOffsets offsets = USBDCommands.getKeyspaceOffsets.run(device);
    info("Server order number:", Integer.toString(offsets.server));
    info("Device order number:", Integer.toString(offsets.device));
    final int hint = USBDCommands.getKeyspaceOffsetHint.run(device);
    info("Device Keyspace Offset Hint:", Integer.toString(hint));
    this.txt += "\n";
    int count = 0;
    // Codes are numbered from 1, giving lines such as Ordering code 1: followed by the message's
    // text.
    for(final OrderingProtocolMessage m: USBDCommands.getMessages(0).run(device)) {
      info(String.format("Ordering code %d:", ++count), m);
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        OrderingKeysPanel.this.setText(OrderingKeysPanel.this.txt);
        OrderingKeysPanel.this.setCaretPosition(0);
      }
    });
  }

  public final void refresh() {
    // Both the shown text and the buffer are cleared so a new reading does not append to the
    // previous one.
    this.setText("");
    this.txt = "";
    USBD.queue(new USBD.ExceptionHandler() {
      public void lostConnection(final Exception cause) {
        if (cause instanceof USBDDeviceMissingException) {
          info(" ", cause.getMessage());
          info("Last serial number:", Prefs.getPrefs().getLastSerialNumber());
          info("Last report type:", Prefs.getPrefs().getLastReportType());
        } else
        if (cause instanceof USBDBadFirmwareException) {
          info(null, cause.getMessage());
        } else {
          // Unexpected failures also get an error dialog; the two known device problems only go
          // into the text.
          new ErrorDialog(cause, "");
          info(null, "Failed to reach USB device.");
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            OrderingKeysPanel.this.setText(OrderingKeysPanel.this.txt);
            OrderingKeysPanel.this.setCaretPosition(0);
          }
        });
      }
    },this);
  }
}
