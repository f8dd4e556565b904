/*
 * Builds a window with a column of device buttons beside a device info panel, and keeps those
 * buttons enabled or disabled to match what the panel reports about the attached device. The
 * panel's overridden hooks are the only place enable states change. setDetected switches every
 * registered button on or off, and status and info then turn specific buttons back on when the
 * device's reply supports them. Device work goes through USBD.queue or a separate thread. Dialogs
 * raised from that work are posted back to the Swing event thread, and most actions end by
 * refreshing the panel.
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

/** Frame for checking the attached T.O.V.A. hardware and running device utilities.
 */
public class CheckHardwareFrame extends HardwareUtils {
	
    /**
     * Anonymous subclass whose hooks drive the enable state of the buttons below.
     */
    private final DeviceInfoPanel devInfoPanel;
	private final JButton mswitchBtn;
	private final JButton rejectSessionBtn;
	private final JButton syncBtn;
	private final JButton eavCalibrationBtn;
	private final JButton pteCalibrationBtn;
	
	/**
	 * Buttons that addFill registered with isDisableable set; setDetected enables or disables them
	 * all together.
	 */
	private final ArrayList<Component> deviceDependent = new ArrayList<Component>();
	
	public CheckHardwareFrame() {
		super("Check T.O.V.A. Hardware");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		
		Box allButtonsPanel = Box.createVerticalBox();
		
		add(allButtonsPanel);

		devInfoPanel = new DeviceInfoPanel(15) {
		    @Override
		    protected void setDetected(boolean seen) {
		        super.setDetected(seen);
		        // Every device-dependent button first follows device presence, so the three lines
		        // after it can override individual buttons.
		        for (Component c:deviceDependent) {
		            c.setEnabled(seen);
		        }
		        
		        // These three start disabled on every detection and are re-enabled only by
		        // evidence in a status reply or info line.
		        mswitchBtn.setEnabled(false);
		        syncBtn.setEnabled(false);
		        rejectSessionBtn.setEnabled(false);
		        // Viewing a calibration depends only on stored preferences, so these buttons
		        // ignore device presence and are never in deviceDependent.
		        eavCalibrationBtn.setEnabled(!SystemPrefs.get().isCalibrationEmpty("EAV"));
		        pteCalibrationBtn.setEnabled(!SystemPrefs.get().isCalibrationEmpty("PTE"));
		    }
		    @Override
		    protected void info(String label, Object o) {
		        super.info(label, o);
                // Only an unlabeled line whose text contains "sync" enables the sync button, so a
                // labeled row mentioning sync has no effect.
                if (label.isEmpty() && o.toString().contains("sync")) {
                    syncBtn.setEnabled(true);
                }
		    }
            @Override
            protected String status(USBDStatus status) {
                // Power source and session are added before the base class formats the status, so
                // they appear above its output.
                info("Power source:", status.powerSource.name());
                info("Session status:", status.session.name());
                String errors = super.status(status);
                // The microswitch test is offered unless the error text names a missing status
                // message or one of the two microswitch faults.
                mswitchBtn.setEnabled(
                        !errors.contains(USBDStatus.Error.NO_STATUS_MESSAGE_RECEIVED_ERROR.toString()) && 
                        !errors.contains(USBDStatus.Error.MICROSWITCH_BAD_POWER.toString()) && 
                        !errors.contains(USBDStatus.Error.MICROSWITCH_BROKEN_SWITCH.toString()));
                // Rejecting is offered for any session state other than NONE.
                rejectSessionBtn.setEnabled(status.session != USBDStatus.Session.NONE);

                // Only the first history entry carries the "History:" label; later entries get an
                // empty label and show as continuation rows, e.g. three errors give "History:",
                // "", "".
                String line="History:";
                for (USBDStatus.Error error : status.errorHistory) {
                    info(line, error);
                    line="";
                }
                return "";
            }
		};
		devInfoPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		add(devInfoPanel);
		
		// A false flag keeps this button out of deviceDependent, so it stays usable with no device
		// attached.
		addFill(allButtonsPanel, false, KeyEvent.VK_R, new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                devInfoPanel.refresh();
            }});
		addFill(allButtonsPanel, false, KeyEvent.VK_T, new AbstractAction("Test your hardware setup") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new HardwareWizard(null);
                // The panel is refreshed once the wizard's constructor returns, picking up any
                // device changes the wizard made.
                devInfoPanel.refresh();
            }});
		addFill(allButtonsPanel, false, KeyEvent.VK_A, new AbstractAction("Check EAV audio") {
		    @Override
		    public void actionPerformed(ActionEvent e) {
		        TButton b = TButton.OK;
		        // Shown modeless with a single OK button, so the frame stays usable while the
		        // audio panel is open.
		        TOptionPane.showOptionDialog(CheckHardwareFrame.this, getAudioPanel(b), "Check EAV Audio", new TButton[]{b}, 'o', 'o', Dialog.ModalityType.MODELESS);
		    }});
		
		addFill(allButtonsPanel, true, KeyEvent.VK_V, new AbstractAction("Check EAV video") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new TestVideo();
            }});

		// The reference is kept because the panel's status hook decides this button's state after
		// setDetected has disabled it.
		mswitchBtn = addFill(allButtonsPanel, true, KeyEvent.VK_M, new AbstractAction("Check microswitch") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new TestMicroswitch();
        }});
		
		addFill(allButtonsPanel, false, KeyEvent.VK_H, getHelpButton().getAction());
		
		addFill(allButtonsPanel, false, KeyEvent.VK_C, new DisposeAction(this, "Close"));
		
		// The strut and the titled box set the advanced utilities apart from the everyday buttons.
		allButtonsPanel.add(Box.createVerticalStrut(10));
	    Box advBox = Box.createVerticalBox();
	    advBox.setBorder(BorderFactory.createTitledBorder("Advanced"));
	    allButtonsPanel.add(advBox);
	    // SingletonFrame serves directly as the button's action.
	    addFill(advBox, false, KeyEvent.VK_D, new SingletonFrame("Device commands", DeviceTerminal.class));
		syncBtn = addFill(advBox, true, KeyEvent.VK_G, new AbstractAction("Sync control") {
            public void actionPerformed(ActionEvent e) {
                new SyncControlFrame();
            }});
		addFill(advBox, true, KeyEvent.VK_X, new AbstractAction("Clear error history") {
            public void actionPerformed(ActionEvent e) {
                // Exceptions from clearing are ignored, and the refresh then shows the history as
                // the device now reports it.
                USBD.queue(USBD.IGNORE_EXCEPTIONS, USBDCommands.clearErrorHistory);
                devInfoPanel.refresh();
            }});
		addFill(advBox, true, KeyEvent.VK_B, new AbstractAction("EAV calibration") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final char result = CalibrateMonitor.displayCalibrationInstructions(CheckHardwareFrame.this);
                // 'o' is the same key passed as the OK choice in the audio dialog above.
                if (result != 'o')
                    // the user chose "Cancel"
                    return;

                final CalibrateMonitor calibrate = new CalibrateMonitor();
                // Failures go to an error dialog; on success the runnable shows the new
                // calibration and refreshes the panel.
                calibrate.runCalibration(ErrorDialog.usbdHandler("Calibration failed."), 
                        new Runnable() {
                    @Override
                    public void run() {
                        showCalibration(calibrate.getCalibration(), true);
                        devInfoPanel.refresh();
                    }
                });
            }});
		eavCalibrationBtn = addFill(advBox, false, KeyEvent.VK_E, new AbstractAction("View EAV calibration") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the stored EAV calibration from preferences rather than from the device.
                showCalibration(new MonitorCalibration(SystemPrefs.get().getCalibration("EAV")), false);
            }});
		pteCalibrationBtn = addFill(advBox, false, KeyEvent.VK_P, new AbstractAction("View PTE calibration") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showCalibration(new MonitorCalibration(SystemPrefs.get().getCalibration("PTE")), false);
            }});
		addFill(advBox, true, KeyEvent.VK_I, new AbstractAction("Check for session") {
            public void actionPerformed(ActionEvent e) {
                // The check runs on its own thread so device I/O does not block the event thread.
                new Thread("check-for-session") {
                    @Override
                    public void run() {
                        try {
                            switch (CheckForSession.checkUSBD()) {
                            case NO_SESSION:
                                // The message dialog is posted to the event thread because this
                                // code runs on the worker thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        JOptionPane.showMessageDialog(null, "No test session was found.", "No Session Found", JOptionPane.INFORMATION_MESSAGE);
                                    }});
                                break;
                            case SESSION_RETRIEVED:
                                devInfoPanel.refresh();
                                break;
                            default:
                                // Any other outcome only brings this frame to the front.
                                CheckHardwareFrame.this.toFront();
                            }
                        } catch (USBDDeviceMissingException e1) {
                            // a missing device is silently ignored here
                        } catch (Exception ex) {
                            // Any other failure from the check is reported in an error dialog.
                            new ErrorDialog(ex);
                        }
                    }
                }.start();
            }});
		
		rejectSessionBtn = addFill(advBox, true, KeyEvent.VK_J, new AbstractAction("Reject session") {
            public void actionPerformed(ActionEvent e) {
                // Rejection is a two-step flow. A queued command reads the device and builds a
                // warning, the user confirms on the event thread, and only then is a second
                // command queued to erase.
                USBD.queue(ErrorDialog.usbdHandler("Failed to get session summary."),
                        new USBDCommand() {
                    @Override
                    public void run(USBD dev) throws USBDException, IOException {
                        // Status is read again because the session may have ended since the button
                        // was enabled.
                        USBDStatus status = USBDStatus.request.run(dev);
                        if (status.session == USBDStatus.Session.NONE) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(null, 
                                            "The attached device contains no session.", 
                                            "No Session Found", 
                                            JOptionPane.INFORMATION_MESSAGE);
                                }
                            });
                            // The refresh disables this button, since the status shows no session.
                            devInfoPanel.refresh();
                            return;
                        }
                        
                        USBDCommands.SessionSummary info = USBDCommands.getSessionSummary.run(dev);
                        // With a summary of 120 resumable events measured out of 500, and 80
                        // presses, this reads "120 out of 500 stimuli administered, with 80 button
                        // presses."
                        String stats = info.numberOfResumeableEventsInMeasuredEventList + " out of " + info.totalNumberOfResumeableEvents + 
                                " stimuli administered, with " + info.numberOfButtonPressesInMeasuredEventList + " button presses.<br><br>";
                        final StringBuffer msg = new StringBuffer();
                        // The html prefix makes JOptionPane render the <br> tags as line breaks.
                        msg.append("<html>");
                        msg.append("Warning!<br><br>");
                        msg.append("Are you sure you want to erase the test results? ");
                        msg.append("This test's data will be lost forever if you continue.");
                        msg.append("<br><br>The test had " + stats);
                        // invokeLater returns at once, so this command ends before the user
                        // answers; the erase therefore has to be queued as a new command.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override 
                            public void run() {
                                if (JOptionPane.showConfirmDialog(
                                        CheckHardwareFrame.this, msg.toString(),
                                        "Erase data?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                                {
                                    USBD.queue(ErrorDialog.usbdHandler("Failed to reject session."),
                                            new USBDCommand() {
                                        @Override
                                        public void run(USBD dev) throws USBDException, IOException {
                                            // The session is cleared before the calibration, and
                                            // the refresh then shows the empty device.
                                            USBDCommands.clearSession.run(dev);
                                            USBDCommands.clearCalibration.run(dev);
                                            devInfoPanel.refresh();
                                        }});
                                }
                            }
                        });
                    }});
            }});
		
		addFill(advBox, false, KeyEvent.VK_U, new AbstractAction("Update firmware") {
		    public void actionPerformed(ActionEvent e) {
		        // A LOAD FileDialog blocks until closed, and getFile returns null when the user
		        // cancels.
		        FileDialog fd = new FileDialog(CheckHardwareFrame.this, 
		                "Open Firmware Image", FileDialog.LOAD);
		        fd.setVisible(true);
		        String name = fd.getFile();
		        if (name == null)
		            return;
		        File file = new File(fd.getDirectory(), name);
		        try {
		            (new UpdateFirmwareThread(file.toURI().toURL())).start();
		        } catch (MalformedURLException ex) {
		            new ErrorDialog(ex);
		        }
		    }});

	    
	    // Sizing happens after every button exists, and the frame is then centred on screen and
	    // shown.
	    pack();
	    setLocationRelativeTo(null);
	    setVisible(true);
	}
	
	/** Adds a button with the specified action at the end of the specified container, 
  	 * and registers it as device-dependent if isDisableable is set.
	 */
	private JButton addFill(Container container, boolean isDisableable, int mnemonic, Action action) {
        // Left alignment and an unbounded maximum size let each button stretch to the full width
        // of its column. The button is returned so callers can keep references to the ones the
        // panel hooks adjust.
        JButton b = new JButton(action);
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        b.setMnemonic(mnemonic);
        container.add(b);
		if (isDisableable) {
		    deviceDependent.add(b);
		}
		return b;
	}
}
