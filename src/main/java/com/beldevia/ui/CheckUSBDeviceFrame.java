/*
 * Builds a window that shows USB hardware status beside a column of buttons for refreshing,
 * firmware update, sound check, session handling and device tests. Buttons in the inner panel are
 * enabled only while the info panel reports the device as found. Each device test is a
 * USBDOperation subclass. Constructing one shows a wait window, hides this frame and queues the
 * test on USBD. Its run starts a timeout, calls start, calls check every 200 ms until cancelled,
 * then disposes the wait window, calls stop and shows this frame again. Session checks and
 * rejection do their device work away from the event thread and post their dialogs back with
 * invokeLater.
 */
package com.beldevia.ui;

import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.UpdateFirmwareThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class CheckUSBDeviceFrame extends TFrame {
	private static final Logger logger = Logger
			.getLogger(CheckUSBDeviceFrame.class);

	/** Displays information about a USB hardware device */
	final DeviceInfoPanel devInfoPanel;

	/**
	 * The buttons column sits to the left of the info panel along the X axis; the constructor ends
	 * by packing, centering and showing the frame, so creating it is enough to display it.
	 */
	public CheckUSBDeviceFrame() {
		super("Check T.O.V.A. Hardware");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

		//
		// The outer box contains the general buttons, the inner
		// box contains buttons that are disabled if the device is missing.
		//

		Box allButtonsPanel = Box.createVerticalBox();
		add(allButtonsPanel);

		// Holds the buttons that need a connected device; it is final so the DeviceInfoPanel
		// subclass below can toggle them, and it is added under the help button after the general
		// buttons.
		final Box buttonPanel = new Box(BoxLayout.Y_AXIS);

		// Device information

		devInfoPanel = new DeviceInfoPanel(15) {
			@Override
			protected void setDetected(int seen) {
				// Every component in buttonPanel is enabled exactly when seen equals FOUND, so
				// device tests cannot be launched while the device is absent.
				super.setDetected(seen);
				for (Component c : buttonPanel.getComponents())
					c.setEnabled(seen == FOUND);
			}

			@Override
			protected String status(USBDStatus status) {
				// Power source and session lines go before the base class's lines, and the error
				// history goes after them.
				addInfoLine("Power Source:", status.powerSource.name());
				addInfoLine("Session status:", status.session.name());
				String errors = super.status(status);
				// Only the first history entry carries the "History:" label; later entries get an
				// empty label so they line up under it.
				String l = "History:";
				for (USBDStatus.Error e : status.errorHistory) {
					addInfoLine(l, e);
					l = "";
				}
				return errors;
			}
		};
		devInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(devInfoPanel);

		// Other components

		CheckUSBDeviceFrame.addFill(allButtonsPanel, KeyEvent.VK_R,
				new AbstractAction("Refresh") {
					public void actionPerformed(ActionEvent e) {
						devInfoPanel.refresh();
					}
				});
		CheckUSBDeviceFrame
				.addFill(allButtonsPanel, KeyEvent.VK_D, new SingletonFrame(
						"Device Commands", DeviceTerminal.class));
		CheckUSBDeviceFrame.addFill(allButtonsPanel, KeyEvent.VK_U,
				new AbstractAction("Update Firmware") {
					public void actionPerformed(ActionEvent e) {
						FileDialog fd = new FileDialog(
								CheckUSBDeviceFrame.this, "Open Firmware Image",
								FileDialog.LOAD);
						fd.setVisible(true);
						String name = fd.getFile();
						// A null file name means the dialog was cancelled, so nothing is started.
						if (name == null)
							return;
						File file = new File(fd.getDirectory(), name);
						// The chosen file is turned into a file URL and handed to
						// UpdateFirmwareThread, which runs on its own thread; only a malformed URL
						// is reported here.
						try {
							new UpdateFirmwareThread(file.toURI().toURL())
									.start();
						} catch (MalformedURLException ex) {
							new ExceptionDialog(ex);
						}
					}
				});
		CheckUSBDeviceFrame.addFill(allButtonsPanel, KeyEvent.VK_P,
				new AbstractAction("Check PC Sound") {
					public void actionPerformed(ActionEvent e) {
						MultimediaInstructions.playTestSound();
					}
				});
		JButton b = getHelpButton();
		allButtonsPanel.add(b);
		// The help button gets the same maximum size and centering as the buttons from addFill, so
		// it stretches to the column width like they do.
		b.setMaximumSize(new Dimension(32767, 32767));
		b.setAlignmentX(0.5f);

		allButtonsPanel.add(buttonPanel);
		CheckUSBDeviceFrame.addFill(buttonPanel, KeyEvent.VK_M,
				new AbstractAction("Monitor Calibration") {
					public void actionPerformed(ActionEvent e) {
						new TestCalibration();
					}
				});
		CheckUSBDeviceFrame.addFill(buttonPanel, KeyEvent.VK_C,
				new AbstractAction("Check Microswitch") {
					public void actionPerformed(ActionEvent e) {
						new TestMicroswitch();
					}
				});
		CheckUSBDeviceFrame.addFill(buttonPanel, KeyEvent.VK_V,
				new AbstractAction("Check Video Switch") {
					public void actionPerformed(ActionEvent e) {
						new TestVideo();
					}
				});
		CheckUSBDeviceFrame.addFill(buttonPanel, KeyEvent.VK_A,
				new AbstractAction("Check Audio Switch") {
					public void actionPerformed(ActionEvent e) {
						new TestAudio();
					}
				});
		CheckUSBDeviceFrame.addFill(buttonPanel, KeyEvent.VK_S,
				new AbstractAction("Check for Session") {
					public void actionPerformed(ActionEvent e) {
						// The check runs on its own thread so the device call does not block the
						// event thread. NO_SESSION shows an information dialog through
						// invokeLater, SESSION_RETRIEVED refreshes the info panel, and any other
						// result brings this frame to the front. A missing device is ignored
						// silently; any other exception opens an ExceptionDialog.
						new Thread("check-for-session") {
							public void run() {
								try {
									switch (CheckForSession.checkUSBD()) {
									case NO_SESSION:
										SwingUtilities
												.invokeLater(new Runnable() {
													public void run() {
														JOptionPane
																.showMessageDialog(
																		null,
																		"No test session was retrieved.",
																		"No Session Found",
																		JOptionPane.INFORMATION_MESSAGE);
													}
												});
										break;
									case SESSION_RETRIEVED:
										devInfoPanel.refresh();
										break;
									default:
										CheckUSBDeviceFrame.this.toFront();
									}
								} catch (USBDDeviceMissingException e) {
								} catch (Exception ex) {
									new ExceptionDialog(ex);
								}
							}
						}.start();
					}
				});
		CheckUSBDeviceFrame.addFill(buttonPanel, KeyEvent.VK_J,
				new AbstractAction("Reject Session") {
					public void actionPerformed(ActionEvent e) {
						// Rejection takes two queued commands. The first reads the session summary
						// and builds the warning text. The confirmation dialog then runs on the
						// event thread. Only a Yes answer queues the second command, which clears
						// the device data.
						USBD.queue(
								ExceptionDialog
										.usbdHandler("Failed to get session summary."),
								new USBDCommand() {
									public void run(USBD usbd)
											throws USBDException, IOException {

										USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary
												.run(usbd);

										// For a summary of 30 measured out of 50 resumable events
										// with 12 presses, the text reads "30 out of 50 stimuli
										// administered, with 12 button presses." followed by two
										// HTML line breaks.
										String stats = summary.numberOfResumeableEventsInMeasuredEventList
												+ " out of "
												+ summary.totalNumberOfResumeableEvents
												+ " stimuli administered, with "
												+ summary.numberOfButtonPressesInMeasuredEventList
												+ " button presses.<br>" + "<br>";

										// The buffer is final so the Runnable posted below can
										// read it after this command returns.
										final StringBuffer msg = new StringBuffer();
										msg.append("<html>");
										msg.append("Warning!<br>");
										msg.append("<br>");
										msg.append("Are you sure you want to erase the test results? ");
										msg.append("This test's data will be lost forever if you continue.");

										msg.append("<br>");
										msg.append("<br>");
										msg.append("The test had " + stats); // add
																				// in
																				// the
																				// test
																				// stats

										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												if (JOptionPane
														.showConfirmDialog(
																CheckUSBDeviceFrame.this,
																msg.toString(),
																"Erase data?",
																JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
													// perform action
													USBD.queue(
															ExceptionDialog
																	.usbdHandler("Failed to reject session."),
															new USBDCommand() {
																public void run(
																		USBD usbd)
																		throws USBDException,
																		IOException {
																	// The session is cleared before the calibration, and
																	// the panel is refreshed only after both calls
																	// return; an exception from either call leaves run
																	// before the refresh.
																	USBDCommands.clearSession.run(usbd);
																	USBDCommands.clearCalibration
																			.run(usbd);
																	devInfoPanel
																			.refresh();
																}
															});
												}
											}
										});
									}

								});
					}
				});

		//
		// Show the window
		//

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Creates a button from the action with the given mnemonic. Centering it and giving it a 32767
	 * by 32767 maximum size lets BoxLayout stretch it, so all buttons in a column share its full
	 * width.
	 */
	private static void addFill(Container container, int mnemonic, Action action) {
		JButton b = new JButton(action);
		b.setAlignmentX(0.5f);
		b.setMaximumSize(new Dimension(32767, 32767));
		b.setMnemonic(mnemonic);
		container.add(b);
	}

	/** A USBD command that runs a device test for a fixed period */
	private abstract class USBDOperation implements USBDCommand {
		/** Set to true when the test is finished */
		private volatile boolean cancelTest = false;

		/** The frame that displays the progress of the test */
		private final TFrame waitFrame = new TFrame();

		/** A timer that calls cancel when the test times out */
		private final Timer t;

		/**
		 * Uses the default timeout of 10 seconds.
		 */
		public USBDOperation() {
			this(10);
		}

		/**
		 * Creates a test command that executes until the cancel() method is
		 * called.
		 */
		protected USBDOperation(int timeout) {
			// The timeout is given in seconds and converted to milliseconds, so 30 becomes 30000.
			// The timer fires once and is started in run, not here, so the timeout counts from
			// when the queued command begins.
			t = new Timer(timeout * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			});
			t.setRepeats(false);

			// initUI runs inside this constructor, before any subclass field initializers or
			// constructor body have run.
			initUI(waitFrame);
			JButton cancelButton = new JButton(new AbstractAction(
					"Cancel test") {
				public void actionPerformed(ActionEvent e) {
					logger.debug("Cancel button canceled test.");
					cancel();
				}
			});
			// Any key pressed while the cancel button has focus ends the test too.
			cancelButton.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent evt) {
					logger.debug("Key press canceled test.");
					cancel();
				}

				public void keyReleased(KeyEvent evt) {
				}

				public void keyTyped(KeyEvent evt) {
				}
			});
			waitFrame.add(cancelButton, BorderLayout.SOUTH);
			waitFrame.pack();
			waitFrame.setLocationRelativeTo(null);
			waitFrame.setVisible(true);
			// This frame stays hidden during the test and is shown again at the end of run or when
			// the connection is lost.
			CheckUSBDeviceFrame.this.setVisible(false);

			// Execute the test asynchronously
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					USBD.queue(new USBD.ExceptionHandler() {
						// On a lost connection the test is cancelled, the wait window is closed,
						// this frame is shown again and the cause is displayed.
						public void lostConnection(Exception cause) {
							cancel();
							waitFrame.dispose();
							CheckUSBDeviceFrame.this.setVisible(true);
							new ExceptionDialog(cause);
						}
					}, USBDOperation.this);
				}
			});
		}

		protected void pack() {
			waitFrame.pack();
			waitFrame.setLocationRelativeTo(null);
		}

		/**
		 * cancel can be called from the event thread, the timer or check on the queue thread. The
		 * volatile flag makes the change visible to the polling loop in run. Stopping the timer
		 * keeps it from firing after an early finish.
		 */
		protected void cancel() {
			cancelTest = true;
			t.stop();
		}

		protected boolean isCanceled() {
			return cancelTest;
		}

		/**
		 * With the default 10 second timeout and a 200 ms delay, check runs about 50 times before
		 * the timer cancels. stop runs only after the loop ends, so the device is reset after the
		 * last check.
		 */
		public void run(USBD usbd) throws USBDException, IOException {
			t.start();
			start(usbd);
			while (!isCanceled()) {
				USBD.delay(200);
				check(usbd);
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					waitFrame.dispose();
				}
			});
			stop(usbd);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CheckUSBDeviceFrame.this.setVisible(true);
				}
			});
		}

		/**
		 * Default wait text; subclasses may override it to add their own labels.
		 */
		protected void initUI(Container c) {
			c.add(
					new JLabel(
							"<html>Test is being performed. Please wait, or press any key to cancel the test."),
					BorderLayout.CENTER);
		}

		protected abstract void start(USBD usbd) throws USBDException,
				IOException;

		protected abstract void check(USBD usbd) throws USBDException,
				IOException;

		protected abstract void stop(USBD usbd) throws USBDException,
				IOException;
	}

	/**
	 * Counts microswitch presses during the default 10 second timeout. The label shows elapsed
	 * seconds and the press count, and it updates once a second and whenever the count changes.
	 */
	private class TestMicroswitch extends USBDOperation {
		private JLabel timerLabel;
		private int microswitchPresses;
		private final long start;

		private TestMicroswitch() {
			// The start time is taken when this constructor body runs, and the elapsed seconds
			// shown in the label are measured from it.
			start = System.currentTimeMillis();
		}

		/**
		 * The count is stored first, then the label is rebuilt on the event thread; elapsed time
		 * uses integer division, so 3500 ms shows as 3 seconds.
		 */
		private void updateLabel(int presses) {
			microswitchPresses = presses;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					long current = (System.currentTimeMillis() - start) / 1000;
					timerLabel.setText("<html>" + current
							+ " seconds<br>Microswitch Presses: "
							+ microswitchPresses + "/10");
					pack();
				}
			});
		}

		private Timer update;

		@Override
		protected void initUI(Container c) {
			c.add(
					new JLabel(
							"<html>The microswitch test is being performed. Please press the microswitch ten times in the next ten seconds, or press any key to stop the test."),
					BorderLayout.NORTH);
			timerLabel = new JLabel("", JLabel.CENTER);
			c.add(timerLabel, BorderLayout.CENTER);

			updateLabel(0);
			// This timer ticks every second so the seconds display advances even with no presses;
			// cancel stops it.
			update = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateLabel(microswitchPresses);
				}
			});
			update.start();
		}

		@Override
		protected void cancel() {
			super.cancel();
			update.stop();
		}

		protected void start(USBD usbd) throws USBDException, IOException {
			USBDCommands.resetButtonPressCount.run(usbd);
		}

		protected void check(USBD usbd) throws USBDException, IOException {
			int presses = USBDCommands.getButtonPressCount.run(usbd).intValue();
			// The label is refreshed from here only when the device count differs from the last
			// one shown.
			if (presses != microswitchPresses)
				updateLabel(presses);
		}

		protected void stop(USBD usbd) throws USBDException, IOException {
			// The final count is read again after polling ends and is shown as, for example,
			// "Button Presses: 7/10." in a dialog.
			final int presses = USBDCommands.getButtonPressCount.run(usbd)
					.intValue();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, "Button Presses: "
							+ presses + "/10.", "Microswitch Test Results",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
	}

	/**
	 * Plays the tone target with the audio switch on; the first button press or the timeout ends
	 * the test, and stop turns the switch and the tone off.
	 */
	class TestAudio extends USBDOperation {
		protected void start(USBD usbd) throws USBDException, IOException {
			USBDCommands.toneTarget.run(usbd);
			USBDCommands.amux_on.run(usbd);
			USBDCommands.resetButtonPressCount.run(usbd);
		}

		protected void check(USBD usbd) throws USBDException, IOException {
			if (USBDCommands.getButtonPressCount.run(usbd) > 0)
				cancel();
		}

		protected void stop(USBD usbd) throws USBDException, IOException {
			USBDCommands.amux_off.run(usbd);
			USBDCommands.toneOff.run(usbd);
		}
	}

	/**
	 * Collects calibration timings in microseconds for up to 30 seconds; a value of 0 counts as a
	 * bad sample and any other value counts as good.
	 */
	private class TestCalibration extends USBDOperation {
		StringBuilder input = new StringBuilder();
		List<Integer> responses = new ArrayList<Integer>();
		int good;
		int bad;

		public TestCalibration() {
			super(30);
		}

		protected void start(USBD usbd) throws USBDException, IOException {
			USBDCommands.calibrate.run(usbd);
		}

		protected void check(USBD usbd) throws USBDException, IOException {
			String nums = usbd.poll();
			if (nums == null)
				return;

			input.append(nums);
			int end;
			// Only values followed by ", " are parsed. Input "120, 0, 13" yields 120 (good) and 0
			// (bad) and keeps "13" until its separator arrives in a later poll.
			while ((end = input.indexOf(", ")) >= 0) {
				int us = Integer.parseInt(input.substring(0, end));
				if (us == 0)
					bad++;
				else
					good++;
				responses.add(us);
				input.delete(0, end + 2);
			}

			// The test ends early once 10 bad or 20 good samples have been seen.
			if (bad >= 10 || good >= 20)
				cancel();
		}

		protected void stop(USBD usbd) throws USBDException, IOException {
			usbd.poll(); // ignore partial calibrations
			USBDCommands.stop.run(usbd);
			// The result lists every value and then the totals; responses 120 and 0 give "120, 0,
			// 1 good samples, 1 bad samples."
			final StringBuffer msg = new StringBuffer();
			for (Integer us : responses)
				msg.append(us + ", ");
			msg.append(good + " good samples, " + bad + " bad samples.");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, NarrowOptionMessage
							.get(msg.toString()),
							"Calibration Results (microseconds)",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
	}

	/**
	 * Turns video on, shows the logo screen and resets the press count; the first press or the
	 * timeout ends the test, and stop turns video off.
	 */
	private class TestVideo extends USBDOperation {
		protected void start(USBD usbd) throws USBDException, IOException {
			USBDCommands.video_on.run(usbd);
			USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE.run(usbd);
			USBDCommands.resetButtonPressCount.run(usbd);

		}

		protected void check(USBD usbd) throws USBDException, IOException {
			if (USBDCommands.getButtonPressCount.run(usbd) > 0)
				cancel();
		}

		protected void stop(USBD usbd) throws USBDException, IOException {
			USBDCommands.video_off.run(usbd);
		}
	}

}
