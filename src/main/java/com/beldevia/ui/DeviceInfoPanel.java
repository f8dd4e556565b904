/*
 * Shows facts about the attached USB device as labelled rows, and keeps the same facts as plain
 * text for getText. refresh clears the panel on the event thread and queues the panel itself as a
 * USBD command. run then adds the serial number, report type, credits, versions and errors. If the
 * connection fails, the exception handler instead adds the failure and the last serial number and
 * report type saved in Prefs. addInfoLine changes text at once on the calling thread, but adds the
 * label later on the event thread.
 */
package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadFirmwareException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDStatus;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class DeviceInfoPanel extends LabelledPanel implements USBDCommand {

  public static final int SEARCHING = 0;
  public static final int FOUND = 1;
  public static final int MISSING = 2;

  /**
   * Number of label rows the preferred height is sized for; a negative value hands sizing back to
   * the layout.
   */
  private int anticipatedRows;

  private String text = "";

  public DeviceInfoPanel(int anticipatedRows) {
    this.anticipatedRows = anticipatedRows;
    // Any added or removed row marks the panel invalid and dirty, so it is laid out and repainted
    // again without an explicit revalidate call.
    addContainerListener(new ContainerListener() {
      public void componentRemoved(ContainerEvent e) {
        updated();
      }

      public void componentAdded(ContainerEvent e) {
        updated();
      }
    });
    refresh();
  }

  private void updated() {
    RepaintManager manager = RepaintManager.currentManager(this);
    manager.addInvalidComponent(this);
    manager.addDirtyRegion(this, 0, 0, getWidth(), getHeight());
  }

  @Override
  public Dimension getPreferredSize() {
    if (anticipatedRows < 0)
      return super.getPreferredSize();
    Insets insets = getInsets();
    // A fixed sample label sets the width, so the panel keeps one width while rows arrive; with 4
    // rows, the height is four label heights plus the top and bottom insets.
    Dimension labelSize = new JLabel(
        "This is our test label to help us anticipate the dialog size.XXXXXXXXXXXXX")
        .getPreferredSize();

    return new Dimension((int) labelSize.getWidth() + insets.left + insets.right,
        (int) labelSize.getHeight() * anticipatedRows + insets.top
            + insets.bottom);
  }

  public final void refresh() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        removeAll();
        text = "";
        setDetected(SEARCHING);
        // The panel is queued as the command, so the device query runs its run method; the handler
        // replaces that output when the connection is lost.
        USBD.queue(new USBD.ExceptionHandler() {
          public void lostConnection(Exception cause) {
            setDetected(MISSING);
            if (cause instanceof USBDDeviceMissingException) {
              addInfoLine(" ", cause.getMessage());
            } else if (cause instanceof USBDBadFirmwareException) {
              addInfoLine(" ", cause.getMessage());
            } else {
              // Only causes other than a missing device or bad firmware open an error dialog;
              // those two just show their own message.
              new ErrorDialog(cause, "");
              addInfoLine(" ", "Failed to reach USB device.");
            }
            addInfoLine("Last serial number:", Prefs.getPrefs()
                .getLastSerialNumber());
            addInfoLine("Last report type:", Prefs.getPrefs()
                .getLastReportType());
          }
        }, DeviceInfoPanel.this);

        // Queued after the query, so once it runs, anticipatedRows is negative and
        // getPreferredSize returns the layout's size for the actual rows.
        USBD.queue(USBD.IGNORE_EXCEPTIONS, new USBDCommand() {
          public void run(USBD device) {
            anticipatedRows = -1;
          }
        });
      }
    });
  }

  /**
   * Does nothing here; subclasses override it to react to the SEARCHING, FOUND and MISSING states.
   */
  protected void setDetected(int seen) {
  }

  protected void addInfoLine(final String label, final Object o) {
    // The text is appended before the label is posted, so getText includes the line even while its
    // label is still pending.
    this.text = this.text + label + o.toString() + "\n";
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        add(label, new JLabel(o.toString()));
      }
    });
  }

  public String getText() {
    return text;
  }

  public void run(USBD device) throws USBDException, IOException {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setDetected(FOUND);
      }
    });
    addInfoLine("Serial number:", USBDCommands.serial.run(device));
    try {
      addInfoLine("Report type:", USBDCommands.user.run(device));
    } catch (USBDException e1) {
      // A failed report-type query does not abort the others; the row shows "unknown" instead.
      addInfoLine("Report type:", "unknown");
    }
    addInfoLine("Credits remaining:", USBDCommands.credit.run(device));
    String line = "Device version(s):";
    for (USBDCommands.DeviceVersion version : USBDCommands.versions.run(device)) {
      // Only the first version row carries the label; later rows get an empty label, so they read
      // as a continuation.
      addInfoLine(line, version);
      line = "";
    }
    status(USBDStatus.request.run(device));
  }

  protected String status(USBDStatus status) {
    StringBuilder lines = new StringBuilder();
    String header = "Errors:";
    // Adds one row per error, with the "Errors:" label on the first only, and returns the same
    // lines joined by newlines.
    for (USBDStatus.Error error : status.errors) {
      lines.append(header).append(error).append("\n");
      addInfoLine(header, error);
      header = "";
    }
    return lines.toString();
  }
}
