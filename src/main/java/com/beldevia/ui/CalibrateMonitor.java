package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadCommandException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.usbd.USBDThread;
import com.beldevia.util.MonitorCalibration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A client-side monitor calibration dialog generator. Create one instance of
 * this class for each monitor calibration that must be performed.
 */
public class CalibrateMonitor {
	/**
	 * Number of consecutive empty polls to wait for once sampling has started.
	 */
	private static final int SAMPLE_TIMEOUT = 20;

	/**
	 * Show instructions associated with this calibration.
	 * 
	 * @param parent Window to serve as this dialog's parent.
	 * @return true if the user indicated the microswitch is in place and elected
	 *         to proceed with the calibration, or false if the user cancelled.
	 */
	public static boolean displayCalibrationInstructions(Window parent) {
		StringBuilder message = new StringBuilder("<html>");
		message
				.append("After you select 'OK', the T.O.V.A. will display the pre-calibration alignment image.");
		message.append("<br>When this image is on your screen, you should:<br>");
		message.append("<br>1. Place the back of the T.O.V.A. microswitch");
		message
				.append(" against your display in the on-screen rectangle, as illustrated in this picture.");
		message.append("<br>2. Press the button to begin the 10 - 30 second calibration sequence.");
		message.append("<br>3. Do not move the microswitch during the calibration process."); 
		JPanel p = new JPanel(new BorderLayout(10, 10));
		ImagePanel img = new ImagePanel(
				CalibrateMonitor.class.getResource("calibration-example.jpg"));
		p.add(img, BorderLayout.CENTER);
		p.add(new JLabel(message.toString()), BorderLayout.EAST);
		return TOptionPane.showConfirmDialog(parent, p, "Calibrating Your Display");
	}

	/**
	 * True if and only if the last monitor calibration completed successfully.
	 */
	private boolean stepSucceeded = false;

	/**
	 * True if and only if the last monitor calibration completed successfully.
	 * 
	 * @return true if the last monitor calibration completed successfully, or
	 *         false otherwise.
	 */
	public boolean lastCalibrationSucceeded() {
		return stepSucceeded;
	}

	/**
	 * The last monitor calibration data collected. If no data has been collected,
	 * this is null. Even when there is calibration data, it should not be assumed
	 * to be publicly useful, since it may be incomplete.
	 */
	private MonitorCalibration calibrationData = null;

	/**
	 * The last monitor calibration data collected. If no data has been collected,
	 * this is null. Even when there is calibration data, it should not be assumed
	 * to be publicly useful, since it may be incomplete. (Use
	 * {@link #lastCalibrationSucceeded()} to figure out whether the last
	 * calibration was successful.)
	 * 
	 * @return the monitor calibration data collected in the last calibration.
	 */
	public MonitorCalibration getCalibration() {
		return calibrationData;
	}

	/**
	 * This replaces the current data with the saved calibration but leaves
	 * lastCalibrationSucceeded() unchanged.
	 */
	public void loadCalibration(String which) {
		calibrationData = new MonitorCalibration(SystemPrefs.get().getCalibration(
				which));
	}

	/**
	 * The operation to run a monitor calibration.
	 */
	class RunCalibration implements USBDCommand {

		private USBDThread usbdThread;
		private Runnable completion;

		public RunCalibration(USBDThread thread, Runnable completion) {
			this.usbdThread = thread;
			this.completion = completion;
		}

		public void run(final USBD usbd) throws USBDException, IOException {
			final TFrame calibrationFrame = new TFrame("Calibrating Monitor");
			int warmupTime = SystemPrefs.get().getWarmupSeconds() * 1000;
			final JLabel message = new JLabel("Monitor warming up...");
			calibrationFrame.add(message, BorderLayout.CENTER);
			JPanel buttons = new JPanel();
			final JButton btn;
			buttons.add(btn = new JButton(new DisposeAction(calibrationFrame,
					"Cancel")));
			calibrationFrame.add(buttons, BorderLayout.SOUTH);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					calibrationFrame.pack();
					calibrationFrame.setLocationRelativeTo(null);
					calibrationFrame.setVisible(true);
				}
			});

			if (warmupTime > 0) {
				// warm up protocol
				USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE.run(usbd);
			}
			// The video is switched on whether or not there is a warm-up. The logo screen is only
			// shown before a warm-up.
			USBDCommands.video_on.run(usbd);
			if (warmupTime > 0) {
				// The delay blocks for the whole warm-up. Cancel is only noticed after it ends.
				USBD.delay(warmupTime);
				// Cancel disposes the frame, so an invisible frame is the cancellation signal.
				if (!calibrationFrame.isVisible()) {
					USBDCommands.video_off.run(usbd);
					stepSucceeded = false;
					return; // cancelled during warm-up
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					message
							.setText("<html><center>Hold up the back of the microswitch to the screen being calibrated and press the microswitch.<br><br>Press any key to cancel.");
					message.setPreferredSize(new Dimension(250, 100));
					btn.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							// Cancel
							calibrationFrame.dispose();
						}
					});
					calibrationFrame.pack();
					calibrationFrame.setLocationRelativeTo(null);
				}
			});

			// This is set true up front. Every failure path below clears it.
			stepSucceeded = true;
			try {
			List<Double> samples = new ArrayList<Double>();
			MonitorCalibration mc = new MonitorCalibration(samples);
			StringBuilder input = new StringBuilder();
			System.gc();
			USBDCommands.calibrate.run(usbd);
			boolean started = false;
			int timeout = 0;
			while (mc.getCurrentResult() == MonitorCalibration.Result.MORE_DATA) {
				USBD.pause();
				if (!calibrationFrame.isVisible()) {
					USBDCommands.stop.run(usbd);
					stepSucceeded = false;
					return; // cancelled by the user
				}
				String nums = usbd.poll();
				// Empty polls are unlimited until the first data arrives. After that,
				// SAMPLE_TIMEOUT consecutive empty polls end sampling.
				if (nums == null) {
					if (started) {
						if (++timeout == SAMPLE_TIMEOUT) {
							break;
						}
					}
					continue;
				}
				started = true;
				timeout = 0;
				input.append(nums);

				// "Error:" is searched across all accumulated input, so it is found even when
				// split across polls.
				if (input.indexOf("Error:") >= 0) {
					// Fetch the status so we can report it:
					stepSucceeded = false;
					final USBDStatus status = USBDStatus.request.run(usbd);
					// When the status lists errors, this returns without sending stop, setting
					// calibrationData or running completion. Otherwise the raw input is shown and
					// the loop exits normally.
					if (!status.errors.isEmpty()) {
						final StringBuffer b = new StringBuffer("Hardware errors:");
						for (USBDStatus.Error e : status.errors) {
							b.append(" ").append(e.name());
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								new ErrorDialog(b.toString());
								calibrationFrame.dispose();
							}
						});
						return; // bail out
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							new ErrorDialog(input.toString());
						}
					});

					break;
				}

				int end;
				// A poll may end mid-number, so only values followed by ", " are parsed. A
				// trailing fragment waits for the next poll. Each value is divided by 1e6, so
				// "16683" becomes 0.016683.
				while ((end = input.indexOf(", ")) >= 0) {
					samples.add(Integer.parseInt(input.substring(0, end)) / 1e6);
					// The calibration is rebuilt after each sample so the loop condition judges
					// all samples so far.
					mc = new MonitorCalibration(samples);
					input.delete(0, end + 2);
				}
			}
			USBDCommands.stop.run(usbd);
			// The timeout equals SAMPLE_TIMEOUT only when the break for empty polls fired.
			if ((timeout == SAMPLE_TIMEOUT)
					|| (mc.getCurrentResult() != MonitorCalibration.Result.GOOD)) {
				stepSucceeded = false;
			}

			// MORE_DATA here means the loop ended by a break. A timeout gets the
			// lost-communication message, and an "Error:" break gets the interrupted message.
			if (mc.getCurrentResult() == MonitorCalibration.Result.MORE_DATA) {
				if (timeout == SAMPLE_TIMEOUT) {
					showMessage("Lost communication with device. Was it reset?");
				} else {
					showMessage("Monitor calibration was interrupted.");
				}
			}
			// Data is stored even when the calibration failed, so callers must check
			// lastCalibrationSucceeded().
			calibrationData = mc;
			} catch (USBDBadCommandException e) {
				// board was reset

				showMessage("Board was reset, calibration data was lost. "
						+ "Please recalibrate and re-administer the test."); 
				// The thread is null when the calibration was queued through the ExceptionHandler
				// overload, so no connection is released then.
				if (usbdThread != null) {
					try {
						// forcibly release the connection
						usbdThread.reset();
					} catch (Exception x) {
						showException("Can't close device.", x);
					}
				}
				stepSucceeded = false;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						calibrationFrame.dispose();
					}
				});
				return;
			} catch (Exception e) {
				stepSucceeded = false;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						calibrationFrame.dispose();
					}
				});
				throw e;
			}
			// The completion only runs on this path. It does not run on cancel, on listed hardware
			// errors or after a board reset.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					calibrationFrame.dispose();
					if (completion != null) {
						completion.run();
					}
				}
			});
		}
	}

	public void runCalibration(USBD.ExceptionHandler handler,
			final Runnable done) {
		// Passing a null thread means a board reset cannot force the connection closed.
		USBD.queue(handler, new RunCalibration(null, done));
	}

	public void runCalibration(USBDThread usbd, Runnable done) {
		usbd.queue(new RunCalibration(usbd, done));
	}

	private static void showMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message);
			}
		});
	}

	static void showException(final String message, final Exception ex) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ErrorDialog(ex, message);
			}
		});
	}

}
