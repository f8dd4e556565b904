/*
 * Runs interactive hardware checks against a USB-attached device and shows their results, plus
 * monitor calibration results. Each check is an inner subclass of USBDOperation, and creating one
 * starts it at once: the constructor builds a wait window, hides the parent, and queues the
 * operation on USBD. On the device thread, run calls start, polls check every 200 ms until the
 * operation is canceled, disposes the wait window, calls stop, and shows the parent again.
 * Cancellation comes from the wait window's button, a key press on it, closing it, a one-shot
 * timeout timer, or the test itself.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.MonitorCalibration;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Frame that owns the checks; the checks are inner classes, so each needs an instance of this
 * frame even when it is never shown.
 */
public class HardwareUtils extends TFrame {
	private static final Logger logger = Logger.getLogger(HardwareUtils.class);
	
	public HardwareUtils(String title) {
		super(title);
	}
	
	/**
	 * Hidden instance whose only job is to serve as the outer object for the inner test class; the
	 * frame itself stays invisible.
	 */
	public static void testMicroswitch() {
		HardwareUtils hu = new HardwareUtils("invisible");
		hu.setVisible(false);
		// The (Window) cast picks the Window constructor over the Done one, so there is no parent
		// to hide or reshow and no done callback.
		hu.new TestMicroswitch((Window) null);
	}
	
	/**
	 * Steps through videoTest one entry at a time on Swing timers, and ends early when the device
	 * reports a button press.
	 */
	protected class TestVideo extends USBDOperation {
		private int step = 0;
		private Timer stepper;
		private Exception e;
		
		public TestVideo() {
			super(HardwareUtils.this, 12);
		}
		
		/**
		 * Runs the current step, then schedules the following step after that step's duration. A
		 * zero duration ends the chain. Synchronized with check and stop so that stepper and e are
		 * seen consistently by the timer thread and the device thread.
		 */
		private synchronized void next(final USBD device) {
			if (isCanceled())
				return;
			try {
				// A failure is stored rather than thrown, because this call can run on the Swing
				// timer thread; check rethrows it on the device thread.
				videoTest[step].command.run(device);
			} catch (Exception e) {
				this.e = e;
				return;
			}
			if (videoTest[step].duration == 0) {
				stepper = null;
			} else {
				// One-shot timer: after duration ms it advances step and recurses, so at most one
				// step is pending at any time.
				stepper = new Timer(videoTest[step].duration, new ActionListener() {
					public void actionPerformed(ActionEvent e) { 
						step++;
						next(device);
					}
				});
				stepper.setRepeats(false);
				stepper.start();
			}
		}
		
		protected void initUI() {
			waitFrame.setTitle("Check EAV Video");
			
			String text = "If you see this message on your testing screen, your video may not be "
				+ "properly connected for External A/V (EAV) testing. You should instead be seeing a "
				+ "series of full screen test-related images.\n\n"
				+ "Please check your video connections. Be sure that the T.O.V.A. device's 'video "
				+ "out' is connected to your display and 'video in' is connected to your PC.\n\n"
				+ "Press any key to end the test.";
			waitFrame.add(NarrowOptionMessage.get(text), BorderLayout.CENTER);
		}
		
		/**
		 * Video output and the press counter are set up before the first step, so any press
		 * counted later comes from the user during this test.
		 */
		protected void start(USBD device) throws USBDException, IOException {
			USBDCommands.video_on.run(device);
			USBDCommands.resetButtonPressCount.run(device);
			
			step = 0;
			next(device);
		}
		
		/**
		 * Called every 200 ms by the base run loop. One or more device button presses ends the
		 * test, and a stored failure of a checked type is rethrown here.
		 */
		protected synchronized void check(USBD device)
				throws USBDException, IOException {
			if (USBDCommands.getButtonPressCount.run(device) > 0)
				cancel();
			
			if (e instanceof USBDException)
				throw (USBDException) e;
			if (e instanceof IOException)
				throw (IOException) e;
		}
		
		/**
		 * Stopping the pending timer keeps later steps from running after video_off has been sent.
		 */
		protected synchronized void stop(USBD device)
				throws USBDException, IOException {
			if (stepper != null)
				stepper.stop();
			USBDCommands.video_off.run(device);
		}
	}
	
	/**
	 * Video sequence as (milliseconds to stay on this step, command). Screen types are passed
	 * where a USBDCommand is expected. The total is 5000 + 7 × 1000 = 12000 ms, which matches the
	 * 12-second timeout TestVideo gives its superclass. The final zero-duration entry ends the
	 * chain.
	 */
	private static USBDEvent[] videoTest = {
			new USBDEvent(5000, USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.BLANK_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.THREE_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.TWO_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.ONE_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.TVF_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.TVN_SCREEN_TYPE),
			new USBDEvent(1000, USBDScreenTypes.TVT_SCREEN_TYPE),
			new USBDEvent(0, USBDCommands.video_off)
	};
	
	/**
	 * One timed step: the command is run, then the next step waits duration ms. A zero duration
	 * marks the last step.
	 */
	private static class USBDEvent {
		public int duration;
		public USBDCommand command;
		
		public USBDEvent(int duration, USBDCommand command) {
			this.duration = duration;
			this.command = command;
		}
	}
	
	/**
	 * Audio sequence: five 2000 ms steps (10000 ms), then six 100/1900 ms tone-and-silence pairs
	 * (12000 ms), 22000 ms in all, matching the 22-second TestAudio timeout.
	 */
	private static USBDEvent[] audioTest = {
			new USBDEvent(2000, USBDCommands.amux_on),
			new USBDEvent(2000, USBDCommands.toneNonTarget),
			new USBDEvent(2000, USBDCommands.toneOff),
			new USBDEvent(2000, USBDCommands.toneTarget),
			new USBDEvent(2000, USBDCommands.toneOff),
			new USBDEvent(100, USBDCommands.toneNonTarget),
			new USBDEvent(1900, USBDCommands.toneOff),
			new USBDEvent(100, USBDCommands.toneNonTarget),
			new USBDEvent(1900, USBDCommands.toneOff),
			new USBDEvent(100, USBDCommands.toneTarget),
			new USBDEvent(1900, USBDCommands.toneOff),
			new USBDEvent(100, USBDCommands.toneTarget),
			new USBDEvent(1900, USBDCommands.toneOff),
			new USBDEvent(100, USBDCommands.toneNonTarget),
			new USBDEvent(1900, USBDCommands.toneOff),
			new USBDEvent(100, USBDCommands.toneNonTarget),
			new USBDEvent(1900, USBDCommands.toneOff),
			new USBDEvent(0, USBDCommands.amux_off)
	};

	/**
	 * Builds the EAV audio check panel. Call from Swing Thread!
	 * @return A panel for selecting and testing audio.
	 */
	protected JComponent getAudioPanel(final JButton next) {
		JPanel p = new JPanel(new BorderLayout());
		
		String msg = "Click 'Play EAV test audio' to check the volume of the Auditory test and " +
				"then 'Check PC sound' to compare it to your system audio level. Click 'Help' for " +
				"details on balancing your audio levels.\n\n" +
				"If you cannot hear the audio, re-check your connections and try the audio buttons again.";
		p.add(NarrowOptionMessage.get(msg), BorderLayout.NORTH);
		
		// Buffered model: the typed volume stays in the buffer until triggerCommit, so SystemPrefs
		// changes only when the test audio is played.
		final PresentationModel<SystemPrefs> systemModel = new PresentationModel<SystemPrefs>(SystemPrefs.get());
		
		Box box = Box.createHorizontalBox();
		ValueModel volumeValueModel = systemModel.getBufferedModel("USBDVolume");
		JTextField field = BasicComponentFactory.createIntegerField(volumeValueModel);
		// the Next button is disabled if settings are changed
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) {
				next.setEnabled(false);
			}
			public void removeUpdate(DocumentEvent event) {
				next.setEnabled(false);
			}
			public void changedUpdate(DocumentEvent event) {
				next.setEnabled(false);
			}
		});
		box.add(new JLabel("EAV auditory test volume:"));
		box.add(field);
		field.setColumns(10);
		box.add(Box.createHorizontalStrut(5));
		box.add(new JLabel("(1 - 10)"));
		
		Box box2 = Box.createHorizontalBox();
		// Order matters: commit and flush the buffered volume first, because TestAudio.start reads
		// getUSBDVolume from SystemPrefs. Next is re-enabled only once the edited value has been
		// played.
		JButton b = new JButton(new AbstractAction("Play EAV test audio") {
			public void actionPerformed(ActionEvent event) {
				systemModel.triggerCommit();
				SystemPrefs.get().flush();
				next.setEnabled(true);
				new TestAudio();
			}   
		});
		b.setMnemonic(KeyEvent.VK_E);
		box2.add(b);
		box2.add(Box.createHorizontalStrut(5));
		b = new JButton(new AbstractAction("Check PC sound") {
			public void actionPerformed(ActionEvent event) {
				MultimediaInstructions.playTestSound();
			}   
		});
		b.setMnemonic(KeyEvent.VK_P);
		box2.add(b);
		
		JPanel p2 = new JPanel(new BorderLayout(5, 5));
		p2.add(box, BorderLayout.NORTH);
		p2.add(box2, BorderLayout.CENTER);
		
		p.add(p2, BorderLayout.CENTER);
		return p;
	}
	
	/**
	 * Same timer-driven stepping as TestVideo, over audioTest, with the volume taken from the
	 * saved preferences.
	 */
	protected class TestAudio extends USBDOperation {
		private int step = 0;
		private Timer stepper;
		private Exception e;
		
		public TestAudio() {
			super(HardwareUtils.this, 22);
		}
		
		private synchronized void next(final USBD device) {
			if (isCanceled())
				return;
			try {
				audioTest[step].command.run(device);
			} catch (Exception e) {
				this.e = e;
				return;
			}
			if (audioTest[step].duration == 0) {
				stepper = null;
			} else {
				stepper = new Timer(audioTest[step].duration, new ActionListener() {
					public void actionPerformed(ActionEvent e) { 
						step++;
						next(device);
					}
				});
				stepper.setRepeats(false);
				stepper.start();
			}
		}

		protected void initUI() {
			waitFrame.setTitle("Test EAV Audio");
			String text = "<html>" +
			"If your hardware is properly connected for External A/V (EAV) testing, " +
			"you<br>should now hear a series of tones through your system's speakers." +
			"<br><br>Press any key to end the test.";
			waitFrame.add(new JLabel(text), BorderLayout.CENTER);
		}
		
		protected void start(USBD device) throws USBDException, IOException {
			USBDCommands.resetButtonPressCount.run(device);
			USBDCommands.setAudioVolume(SystemPrefs.get().getUSBDVolume()).run(device);
			
			step = 0;
			next(device);
		}
		
		protected synchronized void check(USBD device)
				throws USBDException, IOException {
			if (USBDCommands.getButtonPressCount.run(device) > 0)
				cancel();
			
			if (e instanceof USBDException)
				throw (USBDException) e;
			if (e instanceof IOException)
				throw (IOException) e;
		}
		
		protected synchronized void stop(USBD device)
				throws USBDException, IOException {
			if (stepper != null)
				stepper.stop();
			// Both the audio mux and the tone are turned off, because cancellation can land
			// between a tone step and its toneOff step.
			USBDCommands.amux_off.run(device);
			USBDCommands.toneOff.run(device);
		}
	}
	
	/**
	 * Counts microswitch down and up events from device lines until the user cancels or no line
	 * arrives, then shows a pass or fail dialog with Retry and Send options.
	 */
	protected class TestMicroswitch extends USBDOperation {
		private JLabel readyLabel;
		private int countDown = 0;
		private int countUp = 0;
		private final Done done;
		private boolean unplugged = false;
		
		/**
		 * Retry calls this again, so the unplugged flag and the label are reset for each run;
		 * super.invoke reshows the wait window and requeues the operation.
		 */
		@Override
		protected void invoke(int timeout) {
			unplugged = false;
			super.invoke(timeout);
			readyLabel.setText("Preparing T.O.V.A. device...");
		}
		
		/**
		 * Sends logcan and then discards every reply line until one equals OK, so the lines read
		 * afterwards follow that reply.
		 */
		private void logcan(USBD device) throws USBDException, IOException {
			device.write("logcan\r\n");
			while (!"OK".equals(device.readLine(1000L)))
				;
		}
		
		public TestMicroswitch(Done done) {
			super(HardwareUtils.this);
			this.done = done;
		}
		
		public TestMicroswitch(Window parent) {
			super(parent);
			done = null;
		}
		
		public TestMicroswitch() {
			this(HardwareUtils.this);
		}
		
		protected void initUI() {
			waitFrame.setTitle("Check Microswitch");

			readyLabel = new JLabel("Preparing T.O.V.A. device...");
			waitFrame.add(readyLabel, BorderLayout.CENTER);
		}		
		
		/**
		 * Clears error history and the press counter before counting, so the status read in stop
		 * reflects only this run.
		 */
		protected void start(USBD device) throws USBDException, IOException {
			USBDCommands.clearErrorHistory.run(device);
			USBDCommands.resetButtonPressCount.run(device);
			logcan(device);
			countUp = countDown = 0;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					readyLabel.setText("<html>Please press the microswitch button ten times.<br><br>Press any key to stop the test.");
					waitFrame.pack();
				}
			});
		}
		
		/**
		 * Builds the result dialog off the Swing thread and shows it later on it. A pass needs
		 * exactly 10 down events, 10 up events and a device press count of 10; for example, 11
		 * presses gives a fail with the counted numbers.
		 */
		protected void stop(USBD device)
				throws USBDException, IOException {
			logcan(device);
			final int microswitchPresses = USBDCommands.getButtonPressCount.run(device);
			
			USBDStatus status = USBDStatus.request.run(device);
			// The flooding message is used only when the switch was not judged unplugged, because
			// unplugged is tested first.
			boolean flooding = status.errorHistory.contains(USBDStatus.Error.DUPLICATE_CAN_MESSAGE);
			
			LeftBox p = new LeftBox(BoxLayout.Y_AXIS);
			List<TButton> buttons = new ArrayList<TButton>();
			buttons.add(TButton.OK);
			final String text;
			if (countDown == 10 && countUp == 10 && microswitchPresses == 10) {
				p.add(new JLabel("<html><font color=green>The microswitch has passed the test.</font>"));
				text = "";
			} else {
				p.add(new JLabel("<html><font color=red>Your microswitch has failed the test!</font>"));
				p.add(Box.createVerticalStrut(10));
				if (unplugged)
					text = "The T.O.V.A. microswitch is not plugged in: please plug in the microswitch and " +
							"choose 'Retry' to check the microswitch. \n\n" +
							"If your microswitch is plugged all the way in, please unplug and re-plug the " +
							"microswitch. If it continues to fail, please contact T.O.V.A. technical " +
							"support immediately to get a replacement microswitch .";
				else if (flooding)
					text = "The T.O.V.A. microswitch is malfunctioning. " +
							"Please contact T.O.V.A. technical support immediately for a replacement.";
				else
					text = new StringBuilder("There were ").append(microswitchPresses)
							.append(" button presses counted (").append(countDown)
							.append(" down events, ").append(countUp).append(" up events), ")
							.append("which is not the number you were supposed to press.\n\n")
							.append("If you think you might have miscounted your microswitch presses, you should ")
							.append("re-test. Otherwise, if this test continues to fail, you should contact The TOVA Company to ")
							.append("replace this microswitch IMMEDIATELY.")
							.toString();
				p.add(NarrowOptionMessage.get(text));
	
				buttons.add(new TButton("Retry", 'r'));
				buttons.add(new TButton("Send to Technical Support", 's'));
			}
			// The nested invokeLater lets the parent become visible before the modal result dialog
			// opens.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (parent != null)
						parent.setVisible(true);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Retry returns without calling done, because the requeued run will
							// reach this dialog again. Send and OK both fall through to report the
							// pass flag.
							char ret = TOptionPane.showOptionDialog(p, "Results", buttons.toArray(new TButton[0]), "Microswitch_test_results");
							if (ret == 's') {
								TechSupportFrame.sendError(text, null);
							} else if (ret == 'r') {
								invoke(10);
								return;
							}
							if (done != null)
								done.doneAction(countDown == 10 && countUp == 10 && microswitchPresses == 10);
						}
					});
				}
			});
		}
		
		@Override
		public void run(USBD device) throws USBDException, IOException {
			start(device);
			
			String line = device.readLine(2000L);
			while (line != null && !isCanceled()) {
				// A matching line splits on spaces into five tokens, for example "220 - 2 - 01"
				// gives parts[4] = "01". 01 counts as a down event and 02 as an up event; other
				// values are ignored.
				if (line.startsWith("220 - 2 - ")) {
					String[] parts = line.split(" ");
					if (parts[4].equals("01"))
						countDown++;
					else if (parts[4].equals("02"))
						countUp++;
				}
				line = device.readLine(2000L);
			}
			// A null line rather than a cancel is taken to mean the switch is unplugged; stop
			// reads this flag.
			if (line == null)
				unplugged = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					waitFrame.dispose();
				}
			});
			
			stop(device);
			// setVisible here resolves to the enclosing HardwareUtils frame, because USBDOperation
			// is not a component.
			if (parent != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVisible(true);
				}
			});
		}
	}
	
	/**
	 * Writes LINES lines of a known byte pattern to the device log, reads them back, and collects
	 * every difference in results. The whole test runs inside start.
	 */
	protected class TestCommunications extends USBDOperation {
		private JLabel readyLabel;
		private int LINES = 500;

		public TestCommunications() {
		    super(HardwareUtils.this, 60);
		}
	
		protected void initUI() {
			waitFrame.setTitle("Communications Test");

			readyLabel = new JLabel("Preparing T.O.V.A. device...");
			waitFrame.add(readyLabel, BorderLayout.CENTER);
		}		
	
		private StringBuilder results = new StringBuilder();
		
		/**
		 * Ends by calling cancel, so the base loop runs no check and moves straight to stop.
		 */
		protected void start(USBD device) throws USBDException, IOException {
			StringBuilder sb = new StringBuilder();
			
			if (isCanceled()) {
				results.append("The test was canceled.");
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					readyLabel.setText("Writing data to device...");
					waitFrame.pack();
				}
			});
			
			device.write("writelog\r\n");
			
			int l;
			int c = 0;
			for (l = 0; l < LINES && !isCanceled(); l++) {
				sb.setLength(0);
				c = c & 0xff;
				int i = 0;
				while (i < 32) {
					if (c < 16)
						sb.append('0');
					sb.append(Integer.toHexString(c));
					i++;
					c++;
				}
				device.write(sb.append("\r\n").toString());
			}
			// An empty line marks the end of the written data.
			device.write("\r\n");
	
			String response = device.readLine(10000L);
			USBD.checkError(response);
			if (!response.equals("OK"))
			{
			}
	
			if (isCanceled()) {
				results.append("The test was canceled.");
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					readyLabel.setText("Reading data from device and verifying...");
					waitFrame.pack();
				}
			});
			// n counts bytes read. d holds the last reported offset between read and expected
			// values, so a run of bytes shifted by the same amount gives one message instead of
			// one per byte.
			int n = 0;
			int d = 0;
			l = c = 0;
			device.write("readlog\r\n");
			while (true)
			{
				String s = device.readLine(10000L);
				USBD.checkError(s);
				
				if (s.equals("OK"))
					break;
	
				if ((s.length() & 1) != 0)
				{
					results.append("Odd length for line ").append(l + 1).append(" is ").append(s.length());
				}
	
	
				int r;
				int i = 0;
				while (i + 1 < s.length())
				{
					// Builds one byte from two hex digits; c is masked to follow the same 0–255
					// wrap as the writer.
					r = (Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16);
					c = c & 0xff;
					if (r != c)
					{
						l = n / 32;
						// Only reported when the offset changes. For example, if every byte reads
						// 1 higher, only the first byte of the run is reported. A correct byte
						// resets d to 0.
						if (r - c != d)
						{
							results.append("Mismatch on line ").append(l + 1);
							results.append(": wrote ").append(c);
							results.append(", read ").append(r);
							results.append("\n");
							d = r - c;
						}
					}
					else
					{
						d = 0;
					}
					i += 2;
					c++;
					n++;
				}
			}
			// A full readback is LINES × 32 = 16000 bytes.
			if (n != LINES * 32)
			{
				results.append("Missing characters! Wrote ").append(LINES * 32).append(", read ").append(n);
			}
			cancel();
		}
		
		/**
		 * An empty results buffer means the test passed; otherwise a heading goes in front of the
		 * collected messages. The device session is cleared before the dialog is shown.
		 */
		protected void stop(USBD device)
				throws USBDException, IOException {
			if (results.length() == 0)
				results.append("Communication test passed!");
			else
				results.insert(0, "Communication test failed:\n\n");
			USBDCommands.clearSession.run(device);
			
			final String text = results.toString();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (parent != null)
						parent.setVisible(true);
					
					char ret = TOptionPane.showOptionDialog(text, "Results",
							new TButton[] { TButton.OK, new TButton("Send to tech support", 's')});
					if (ret == 's') {
						TechSupportFrame.sendError(text, parent);
					}
				}
			});
		}
	};
	
	/**
	 * Base for every check. The constructor starts the check, and run drives start, repeated check
	 * calls and stop on the device thread.
	 */
	private abstract class USBDOperation implements USBDCommand {
		/**
		 * Volatile because the Swing thread sets the flag (buttons, window, timer) while the
		 * device thread polls it.
		 */
		private volatile boolean cancelTest = false;
		protected final TFrame waitFrame = new TFrame();
		protected Window parent;
		private Timer t;
		
		public USBDOperation(Window parent) {
			this(parent, 10);
		}
		
		/**
		 * initWaitFrame runs before invoke so the window is complete before it is shown. It calls
		 * the subclass initUI from inside the superclass constructor, before subclass field
		 * initializers run.
		 */
		protected USBDOperation(Window parent, int timeout) {
			this.parent = parent;
			initWaitFrame();
			invoke(timeout);
		}
		
		/**
		 * initUI must set the title first, because the help key is taken from it.
		 */
		protected void initWaitFrame() {
			waitFrame.setLayout(new BorderLayout(5, 5));
			initUI();
			JButton cancelButton = new JButton(new AbstractAction("End test") {
				public void actionPerformed(ActionEvent e) {
					logger.debug("Cancel button canceled test.");
					cancel();
				}
			});
			// Any key pressed while the End test button has focus cancels, which is what the
			// "press any key" messages rely on.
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
			JPanel buttons = new JPanel();
			buttons.add(cancelButton);
			String helpTxt = waitFrame.getTitle();
			waitFrame.setHelpKey(helpTxt);
			buttons.add(waitFrame.getHelpButton());
			waitFrame.add(buttons, BorderLayout.SOUTH);
			
			waitFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					cancel();
				}
			});
			waitFrame.pack();
			waitFrame.setLocationRelativeTo(null);
		}
		
		/**
		 * The timer is built here but started only in run, so the timeout counts from when the
		 * device thread begins the operation, not from queueing. A lost connection stops it,
		 * closes the wait window, restores the parent and shows the error.
		 */
		protected void invoke(int timeout) {
			cancelTest = false;
			t = new Timer(timeout * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			});
			t.setRepeats(false);
			waitFrame.setVisible(true);
			if (parent != null)
				parent.setVisible(false);
			USBD.queue(new USBD.ExceptionHandler() {
				public void lostConnection(Exception cause) {
					t.stop();
					waitFrame.dispose();
					if (parent != null)
						parent.setVisible(true);
					new ErrorDialog(cause);
				}
			}, this);
		}
		
		/**
		 * Stopping the timer keeps a later timeout from firing against a requeued run.
		 */
		protected void cancel() {
			cancelTest = true;
			t.stop();
		}
		
		protected boolean isCanceled() {
			return cancelTest;
		}
		
		/**
		 * After cancel, frame disposal is posted to the Swing thread, while stop still runs on the
		 * device thread.
		 */
		public void run(USBD device) throws USBDException, IOException {
			t.start();
			
			start(device);
			while (!isCanceled()) {
				USBD.delay(200L);
				check(device);
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					waitFrame.dispose();
				}
			});
			stop(device);
			if (parent != null)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						parent.setVisible(true);
					}
				});
		}
		
		/**
		 * Default body text; subclasses replace it and set the title used for help.
		 */
		protected void initUI() {
			waitFrame.add(new JLabel("<html>Test is being performed. Please wait, or press any " +
				"key to cancel the test."), BorderLayout.CENTER);
		}
		
		protected abstract void start(USBD device) throws USBDException, IOException;
		
		protected void check(USBD device) throws USBDException, IOException {
			// do nothing
		}
		
		protected abstract void stop(USBD device) throws USBDException, IOException;
	}
	
	/**
	 * Shared calibrator: the recalibrate action reads its result back through getCalibration.
	 */
	private final CalibrateMonitor calibrate = new CalibrateMonitor();
	
	/** Calls {@link CalibrateMonitor#loadCalibration(String)} on {@code calibrate} */
	protected void cancelCalibration() {
		calibrate.loadCalibration("EAV");
	}
	
	/**
	 * 
	 * @param calibration The results to display.
	 * @param newData Whether the results are newly measured. If {@code true}, the dialog
	 * gets cancel and recalibrate actions.
	 */
	protected final void showCalibration(MonitorCalibration calibration, final boolean newData) {
		// Without new data the dialog gets no cancel or recalibrate actions. With new data, cancel
		// reloads the saved EAV calibration.
		if (!newData)
			new CalibrationResultsDialog(this, calibration, null, null, null);
		else
			new CalibrationResultsDialog(this, calibration, "EAV", new Runnable() {
				public void run() {
					cancelCalibration();
				}
			}, new Runnable() {
				// Recalibrate runs only if the user accepts the instructions. On completion it
				// reopens this dialog with the fresh result, so the user can recalibrate
				// repeatedly. Declining reloads the saved calibration.
				public void run() {
					if (CalibrateMonitor.displayCalibrationInstructions(HardwareUtils.this)) {
						calibrate.runCalibration(ErrorDialog.usbdHandler("Calibration failed."), new Runnable() {
							public void run() {
								showCalibration(calibrate.getCalibration(), true);
							}
						});
					} else {
						cancelCalibration();
					}
				}
			});
	}
}
