/*
 * Builds a window of hardware-check buttons next to a DeviceInfoPanel subclass whose overrides
 * switch buttons on and off as device information arrives. Buttons added through addFill with
 * isDisableable true go into deviceDependent, and setDetected enables them only when the device is
 * FOUND. setDetected then turns off four buttons that later reports can turn back on: sync control
 * when a "sync" version line appears, and the microswitch, communication and reject-session
 * buttons from the status report. Device work runs through USBD.queue or a background thread, and
 * the message dialogs raised from that work are posted to the event thread with
 * SwingUtilities.invokeLater.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.MonitorCalibration;
import com.beldevia.util.UpdateFirmwareThread;
import com.beldevia.util.UpdateMicroswitchFirmwareThread;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A frame for checking monitor and microswitch hardware, updating device and microswitch
 * firmware, handling stored sessions and performing monitor calibration.
 */
public class CheckHardwareFrame extends HardwareUtils 
{

  private final DeviceInfoPanel devInfoPanel;
  private final JButton mswitchBtn, commBtn, rejectSessionBtn, syncBtn;
  private final JButton eavCalibrationBtn, pteCalibrationBtn;
  private final JButton updateMicroswitchButton;
  /**
   * Holds every button registered by addFill with isDisableable true, so setDetected can enable or
   * disable them together.
   */
  private final ArrayList<Component> deviceDependent = new ArrayList<Component>();
  /**
   * Board version of an attached sync device, parsed from its DeviceVersion line and passed to
   * SyncControlFrame; stays 0 until a sync device reports.
   */
  private int syncVersion = 0;
  
  public CheckHardwareFrame() 
  {
    super("Check T.O.V.A. Hardware");
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

    Box allButtonsPanel = Box.createVerticalBox();
    add(allButtonsPanel);
    
    devInfoPanel = new DeviceInfoPanel(15) {

      // Device-dependent buttons are first set from the detection state. The four buttons disabled
      // after the loop are also in that list, so this later step overrides the loop. addInfoLine
      // and status then enable them again as the device reports.
      @Override protected void setDetected(int seen) 
      {
        super.setDetected(seen);
        
        //device-dependent buttons are only enabled when a device is found.
        for (Component c : deviceDependent) c.setEnabled(seen == FOUND);
        
        mswitchBtn.setEnabled(false);
        syncBtn.setEnabled(false);        
        commBtn.setEnabled(false);
        rejectSessionBtn.setEnabled(false);
        // The microswitch update button is not in deviceDependent, so it is enabled whether or not
        // a device is found; addInfoLine may disable it again.
        updateMicroswitchButton.setEnabled(true);
        // The calibration view buttons depend only on stored preferences, not on the device, so
        // they can be used with nothing attached.
        eavCalibrationBtn.setEnabled(!SystemPrefs.get().isCalibrationEmpty("EAV"));
        pteCalibrationBtn.setEnabled(!SystemPrefs.get().isCalibrationEmpty("PTE"));
      }
      
      @Override protected void addInfoLine(String label, Object o)
      {
        super.addInfoLine(label, o);
        // Only unlabeled lines that carry a DeviceVersion are checked, so labeled lines and the
        // history lines, whose values are errors, never reach this branch.
        if (label.isEmpty() && o instanceof USBDCommands.DeviceVersion) {
          USBDCommands.DeviceVersion dv = (USBDCommands.DeviceVersion) o;
          if (dv.deviceType.equals("sync")) {
            syncBtn.setEnabled(true);
            // A board version of "3" gives syncVersion 3; a non-numeric version makes
            // Integer.valueOf throw NumberFormatException.
            syncVersion = Integer.valueOf(dv.deviceBoardVersion);
          } else if (dv.deviceType.equals("microswitch") && dv.deviceBoardVersion.equals("2")) {
            // A microswitch reporting board version "2" leaves the update button disabled.
            updateMicroswitchButton.setEnabled(false);
          }
        }
      }
      
      @Override protected String status(USBDStatus status) 
      {
        // Power source and session lines are added before super.status is called.
        addInfoLine("Power source:", status.powerSource.name());
        addInfoLine("Session status:", status.session.name());
        String errors = super.status(status);
        
        // The microswitch check is enabled unless the returned error text contains any of these
        // four error names; the match is a substring search on that text.
        mswitchBtn.setEnabled(! errors.contains(USBDStatus.Error.NO_STATUS_MESSAGE_RECEIVED_ERROR.toString()) &&
        		! errors.contains(USBDStatus.Error.MICROSWITCH_IN_BOOTLOADER_MODE_ERROR.toString()) &&
        		! errors.contains(USBDStatus.Error.MICROSWITCH_BAD_POWER.toString()) &&
        		! errors.contains(USBDStatus.Error.MICROSWITCH_BROKEN_SWITCH.toString()));
        // Exactly one of these two buttons is enabled: communication checks need an empty session
        // slot, and rejecting needs a stored session.
        commBtn.setEnabled(status.session == USBDStatus.Session.NONE);
        rejectSessionBtn.setEnabled(status.session != USBDStatus.Session.NONE);
        
        String line = "History:";
        // Only the first history entry carries the "History:" label, and the rest get an empty
        // label; three errors give the labels "History:", "" and "".
        for (USBDStatus.Error e : status.errorHistory) { addInfoLine(line, e); line = ""; }
        return "";
      }
    };
    devInfoPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    add(devInfoPanel);
    
    addFill(allButtonsPanel, false, KeyEvent.VK_R, new AbstractAction("Refresh") {
      public void actionPerformed(ActionEvent e) { devInfoPanel.refresh(); }
    });
    addFill(allButtonsPanel, false, KeyEvent.VK_T, new AbstractAction("Test your hardware setup") {
      public void actionPerformed(ActionEvent e) {
        new HardwareWizard(false);
        devInfoPanel.refresh();
      }
    });
    addFill(allButtonsPanel, false, KeyEvent.VK_A, new AbstractAction("Check EAV audio") {
      public void actionPerformed(ActionEvent e) { 
        // The dialog is modeless, so the frame stays usable while the audio panel is open.
        TButton b = TButton.OK;
        TOptionPane.showOptionDialog(CheckHardwareFrame.this, getAudioPanel(b), "Check EAV Audio", new TButton[]{b}, 'o', 'o', Dialog.ModalityType.MODELESS); 
      }
    });
    addFill(allButtonsPanel, true, KeyEvent.VK_V, new AbstractAction("Check EAV video") {
      public void actionPerformed(ActionEvent e) { new TestVideo(); }
    });
    mswitchBtn = addFill(allButtonsPanel, true, KeyEvent.VK_M, new AbstractAction("Check microswitch") {
      public void actionPerformed(ActionEvent e) { new TestMicroswitch(); }
    });
    commBtn = addFill(allButtonsPanel, true, KeyEvent.VK_U, new AbstractAction("Check USB communication") {
      public void actionPerformed(ActionEvent evt) { new TestCommunications(); }
    });
    addFill(allButtonsPanel, false, KeyEvent.VK_H, getHelpButton().getAction());
    addFill(allButtonsPanel, false, KeyEvent.VK_C, new DisposeAction(this, "Close"));

    allButtonsPanel.add(Box.createVerticalStrut(10));
    Box advBox = Box.createVerticalBox();
    advBox.setBorder(BorderFactory.createTitledBorder("Advanced"));
    allButtonsPanel.add(advBox);
    
    addFill(advBox, false, KeyEvent.VK_D, new SingletonFrame("Device commands", DeviceTerminal.class));
    syncBtn = addFill(advBox, true, KeyEvent.VK_G, new AbstractAction("Sync control") {
      public void actionPerformed(ActionEvent e) { new SyncControlFrame(syncVersion); }
    });
    addFill(advBox, true, KeyEvent.VK_X, new AbstractAction("Clear error history") {
      public void actionPerformed(ActionEvent e) { USBD.queue(USBD.IGNORE_EXCEPTIONS, USBDCommands.clearErrorHistory); devInfoPanel.refresh(); }
    });
    addFill(advBox, true, KeyEvent.VK_B, new AbstractAction("EAV calibration") {
      public void actionPerformed(ActionEvent e) {
        
        // Stops here when displayCalibrationInstructions returns false.
        if (! CalibrateMonitor.displayCalibrationInstructions(CheckHardwareFrame.this)) return;
        
        final CalibrateMonitor calibrate = new CalibrateMonitor();
        // On success the new calibration is shown and the panel refreshed; on failure the
        // usbdHandler reports "Calibration failed."
        calibrate.runCalibration(ErrorDialog.usbdHandler("Calibration failed."), new Runnable() { public void run() { 
          showCalibration(calibrate.getCalibration(), true);
          devInfoPanel.refresh();
        }});
      }
    });
    eavCalibrationBtn = addFill(advBox, false, KeyEvent.VK_E, new AbstractAction("View EAV calibration") {
      // The stored "EAV" calibration is read from preferences each time; setDetected enables this
      // button only when that entry is not empty.
      public void actionPerformed(ActionEvent e) { showCalibration(new MonitorCalibration(SystemPrefs.get().getCalibration("EAV")), false); }
    });
    pteCalibrationBtn = addFill(advBox, false, KeyEvent.VK_P, new AbstractAction("View PTE calibration") {
      public void actionPerformed(ActionEvent e) { showCalibration(new MonitorCalibration(SystemPrefs.get().getCalibration("PTE")), false); }
    });
    addFill(advBox, true, KeyEvent.VK_I, new AbstractAction("Check for session") {
      
      public void actionPerformed(ActionEvent e) {
        
        // The session check runs on its own named thread so the event thread is not held while
        // CheckForSession.checkUSBD runs.
        new Thread("check-for-session") { public void run() {
          try {
            // NO_SESSION shows a message, SESSION_RETRIEVED refreshes the panel, and any other
            // result brings this frame to the front.
            switch (CheckForSession.checkUSBD()) {
              case NO_SESSION:
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    JOptionPane.showMessageDialog(
                        null,
                        "No test session was found.",
                        "No Session Found",
                        JOptionPane.INFORMATION_MESSAGE);
                  }
                });
                break;
              case SESSION_RETRIEVED:
                devInfoPanel.refresh();
                break;
              default:
                toFront();
            }
          } catch (USBDDeviceMissingException e) {
            // ignore
          } catch (Exception ex) {
            // A missing device is ignored without a message; any other exception is shown in an
            // ErrorDialog.
            new ErrorDialog(ex);
          }
        }}.start();
      }}
    );
    rejectSessionBtn = addFill(advBox, true, KeyEvent.VK_J, new AbstractAction("Reject session") {
      // Rejecting a session happens in two queued commands: the first reads status and the
      // summary, the user confirms on the event thread, and only then is a second command queued
      // to erase.
      public void actionPerformed(ActionEvent e) { USBD.queue(ErrorDialog.usbdHandler("Failed to get session summary."), 
          new USBDCommand() { public void run(USBD usbd) throws USBDException, IOException {
        
        // Status is read again inside the command, so the decision rests on the device's current
        // session state rather than on the button state.
        USBDStatus status = USBDStatus.request.run(usbd);
        
        if (status.session == USBDStatus.Session.NONE) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(
                  null,
                  "The attached device contains no session.",
                  "No Session Found",
                  JOptionPane.INFORMATION_MESSAGE);
            }
          });
          // Refreshing brings the buttons back in line with the empty session slot.
          devInfoPanel.refresh();
          return;
        }

        USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary.run(usbd);
        
        // For example, 150 of 200 stimuli and 12 presses gives "150 out of 200 stimuli
        // administered, with 12 button presses."
        String stats =
          summary.numberOfResumeableEventsInMeasuredEventList +
          " out of " +
          summary.totalNumberOfResumeableEvents +
          " stimuli administered, with " +
          summary.numberOfButtonPressesInMeasuredEventList +
          " button presses." +
          "<br><br>";
        
        final StringBuffer msg = new StringBuffer();
        msg.append("<html>");
        msg.append("Warning!<br><br>");
        msg.append("Are you sure you want to erase the test results? ");
        msg.append("This test's data will be lost forever if you continue.");
        msg.append("<br><br>The test had " + stats);
        
        // The confirm dialog has to run on the event thread, so the erase cannot stay in this
        // command and is queued again from the dialog's answer.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (JOptionPane.showConfirmDialog(
                CheckHardwareFrame.this,
                msg.toString(),
                "Erase data?",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) 
            {
              USBD.queue(ErrorDialog.usbdHandler("Failed to reject session."), new USBDCommand() { public void run(USBD usbd) throws USBDException, IOException {
                // The session is cleared before the calibration, and the panel is refreshed only
                // after both succeed.
                USBDCommands.clearSession.run(usbd);
                USBDCommands.clearCalibration.run(usbd);
                devInfoPanel.refresh();
              }});
            }
          }
        });
      }});
    }});
    
   
    addFill(advBox, false, KeyEvent.VK_F, new AbstractAction("Update firmware") {
      
      public void actionPerformed(ActionEvent e) {
        // The LOAD dialog is shown modally, and getFile returns null when the user cancels, which
        // ends the action.
        FileDialog fd = new FileDialog(CheckHardwareFrame.this, "Open Firmware Image", FileDialog.LOAD);
        fd.setVisible(true);
        String name = fd.getFile();
        if (name == null) return;

        File file = new File(fd.getDirectory(), name);
        try {
          // The chosen file is passed to UpdateFirmwareThread as a URL; a MalformedURLException
          // from the conversion is shown in an ErrorDialog.
          new UpdateFirmwareThread(file.toURI().toURL()).start();
        } catch (MalformedURLException ex) {
          new ErrorDialog(ex);
        }
      }
    });
      
    updateMicroswitchButton = addFill(advBox, false, KeyEvent.VK_W, new AbstractAction("Update microswitch") {
        public void actionPerformed(ActionEvent e) {
          FileDialog fd = new FileDialog(CheckHardwareFrame.this, "Open Microswitch Image", FileDialog.LOAD);
          fd.setVisible(true);
          String name = fd.getFile();
          if (name == null) return;

          File image = new File(fd.getDirectory(), name);
          // the image must be non-empty and smaller than 16 KiB
          if(image.length() == 0 || image.length() >= 16384L){
            JOptionPane.showMessageDialog(CheckHardwareFrame.this, "Invalid firmware file!");
            return;
          }
          
          final UpdateMicroswitchFirmwareThread program = new UpdateMicroswitchFirmwareThread(image);
          program.start();
        }});
    
    // pack sizes the window to the buttons' preferred sizes, and setLocationRelativeTo(null)
    // centers it on the screen.
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  /**
   * Stretches the button to the box width, left-aligned. Disableable buttons are registered so
   * setDetected enables them only when a device is found.
   */
  private JButton addFill(Container container, boolean isDisableable, int mnemonic, Action action) {
    JButton b = new JButton(action);
    b.setAlignmentX(Component.LEFT_ALIGNMENT);
    // A very large maximum size lets BoxLayout stretch the button to the full width of its box.
    b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    b.setMnemonic(mnemonic);
    container.add(b);
    if (isDisableable) deviceDependent.add(b);
    return b;
  }

}
