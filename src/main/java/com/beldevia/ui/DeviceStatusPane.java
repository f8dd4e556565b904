/*
 * Shows the attached device's credits and session state in a status pane, and offers buttons to
 * order credits and to check for a session. It observes the shared SessionStatusMonitor device
 * instance. refresh disables both buttons and asks the monitor to re-check, and update rebuilds
 * the HTML message and status each time the monitor notifies. The check button runs
 * CheckForSession on its own thread and refreshes the pane when a session is retrieved. Button
 * states and the status text are set through the event thread.
 */
package com.beldevia.ui;

import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.SessionStatusMonitor;
import com.beldevia.util.StatusCondition;
import com.beldevia.util.StatusListener.Status;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DeviceStatusPane extends StatusPane {

  private static final Logger logger = Logger
      .getLogger(DeviceStatusPane.class);

  private final JButton orderButton;
  private final JButton checkBtn;
  /**
   * Shared device monitor; this pane registers as its observer in the constructor and reads all
   * device facts from it in update.
   */
  private final SessionStatusMonitor deviceInfo = SessionStatusMonitor
      .getDevice();
  /**
   * Set by updateCredits, then appended to the message by update in the same call.
   */
  private String creditText;

  public DeviceStatusPane() {
    super("Credits");
    setStatusText("No T.O.V.A. USB device attached.");
    setStatus(Status.OUT_OF_ORDER);
    deviceInfo.addObserver(this);

    // Button to order additional credits
    orderButton = new JButton(SubjectsFrame.getMainWindow().getCreditsAction());
    specificButtons.add(TPanel.wrap(orderButton));
    orderButton.setText("Order additional credits");
    orderButton.setMnemonic(KeyEvent.VK_O);

    // The settings button stays disabled in this pane.
    settingsButton.setEnabled(false);

    // 'check for session', used to re-check the device
    specificButtons.add(TPanel
        .wrap(checkBtn = new JButton(new AbstractAction(
            "Check for session") {
          public void actionPerformed(ActionEvent event) {
            // The check runs off the event thread, so any dialog or refresh it causes is posted
            // back with invokeLater.
            new Thread("check-for-session") {
              @Override
              public void run() {
                try {
                  switch (CheckForSession.checkUSBD()) {
                  case NO_SESSION:
                    SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                        JOptionPane
                            .showMessageDialog(
                                null,
                                "No test session was found.",
                                "No Session Found",
                                JOptionPane.INFORMATION_MESSAGE);
                      }
                    });
                    break;
                  case SESSION_RETRIEVED:
                    SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                        refresh();
                      }
                    });
                    break;
                  case RETRIEVE_CANCELED: /* do nothing */
                  }
                } catch (USBDDeviceMissingException e) {
                } catch (Exception ex) {
                  new ErrorDialog(ex);
                }

              }
            }.start();

          }
        })));
    checkBtn.setMnemonic(KeyEvent.VK_K);
  }

  /**
   * Zero or fewer credits gives ERROR in bold red with "no"; one to three gives WARNING in red
   * with "only n"; more than three gives ALL_GOOD with no styling.
   */
  private Status updateCredits(int credits) {
    // Builds the credit message and status for the given number of credits
    String style, styleEnd, amount, also;
    Status status;
    if (credits <= 0) {
      style = "<font color=red><b>";
      styleEnd = "</b></font>";
      amount = "no";
      also = " You will not be able to administer tests without test credits.";
      status = Status.ERROR;
    } else if (credits <= 3) {
      style = "<font color=red>";
      styleEnd = "</font>";
      amount = "only " + credits;
      also = " You will not be able to administer tests without test credits.";
      status = Status.WARNING;
    } else {
      style = "";
      styleEnd = "";
      amount = "" + credits;
      also = "";
      status = Status.ALL_GOOD;
    }
    // For example, 1 credit gives "You have only 1 test credit remaining." plus the warning
    // sentence, in red; 5 gives "You have 5 test credits remaining.".
    creditText = style + "You have " + amount + " test credit"
        + (credits == 1 ? "" : "s") + " remaining." + also + styleEnd;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        orderButton.setEnabled(true);
      }
    });
    return status;
  }

  @Override
  public void refresh() {
    setStatusText("Checking for attached T.O.V.A. USB device...");
    setStatus(Status.CHECKING);
    deviceInfo.refresh();
    // Both buttons stay disabled until update sets them again from the monitor's answer.
    checkBtn.setEnabled(false);
    orderButton.setEnabled(false);
  }

  @Override
  public void update(Observable obs, Object obj) {
    final StringBuilder statusMsg = new StringBuilder(
        "<html><div style='text-align: center;'>");
    final StatusCondition state = deviceInfo.getDeviceState();
    boolean isSessionData = false;
    Status newStatus = state.getStatus();
    if (state == SessionStatusMonitor.CHECKING) {
      statusMsg.append("Checking device status...");
    } else if (state == SessionStatusMonitor.ERROR) {
      Exception e = deviceInfo.getError();
      statusMsg.append("<b><font color=red>").append(
          "There was an error: " + e.toString()).append("</font>");
    } else if (state == SessionStatusMonitor.MISSING) {
      statusMsg.append("No T.O.V.A. USB device attached.");
    } else if (state == SessionStatusMonitor.BAD_FIRMWARE) {
      statusMsg.append("<b><font color=red>")
          .append(
              "Device contains bad firmware. Please update the firmware immediately.")
          .append("</font>");
    } else if (state == SessionStatusMonitor.ATTACHED) {
      // When a device is attached, the credit status replaces the state's status.
      Status creditStatus = updateCredits(deviceInfo.getCredits());
      statusMsg.append("Serial #: ").append(deviceInfo.getSerial());
      newStatus = creditStatus;

      switch (deviceInfo.getStatus().session) {
      case NONE:
        statusMsg
            .append("<br><br>Device is cleared of data and ready for testing.");
        break;
      case SESSIONONLY:
        statusMsg.append("<br><br>Device has been prepared for a new test session.");
        break;
      case SESSIONDATA:
        // Pending session data passes the status through raisePriorityTo(WARNING) and enables the
        // check button.
        newStatus = newStatus.raisePriorityTo(Status.WARNING);
        isSessionData = true;
        statusMsg
            .append("<br><br><b><font color=red>Device contains session data waiting to be saved.</font></b>");
        break;
      case CREDITED:
        newStatus = newStatus.raisePriorityTo(Status.WARNING);
        // Same action as SESSIONDATA
        isSessionData = true;
        statusMsg
            .append("<br><br><b><font color=red>Device has credited data waiting to be saved.</font></b>");
        break;
      default:
        statusMsg.append("<br><br>Unknown session status");
      }
      statusMsg.append("<br><br>" + creditText);
    }
    setStatus(newStatus);
    // A final copy is needed because the anonymous Runnable below can only capture final locals.
    final boolean sessionData = isSessionData;

    // Buttons and status text are updated on the event thread, after
    // the status/credit checking above has been completed.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The order button ends enabled only when a device is attached, even though updateCredits
        // also posts an enable.
        orderButton
            .setEnabled(state == SessionStatusMonitor.ATTACHED);
        checkBtn.setEnabled(sessionData);
        setStatusText(statusMsg.toString());
      }
    });
  }
}
