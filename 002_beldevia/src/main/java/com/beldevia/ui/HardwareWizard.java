/*
 * Runs a step-by-step hardware check as a CardLayout wizard: a welcome page, USB device detection,
 * a microswitch test, then either video, audio and calibration pages for the EAV launch option or
 * a PTE test page otherwise. The field panel is the index of the shown card, and next and back
 * always move it together with the CardLayout. updateButtons derives the button states and the
 * help key from that index and the page count. Finish, or a confirmed cancel, hides the window and
 * notifies the DoneListener if one was given.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.db.DoneListener;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class HardwareWizard extends HardwareUtils {
	private final DoneListener parent;
	/**
	 * Help keys kept in the same order as the cards in currentPanel, so wizardPages.get(panel) is
	 * the key for the card on screen.
	 */
	private final ArrayList<String> wizardPages = new ArrayList<String>();
	private final HelpButton helpButton = getHelpButton();
	/**
	 * Set from device detection; it gates the Next button on page 1 only.
	 */
	private boolean isSeen = false;
	private int panel = 0;
	private final CardLayout cl = new CardLayout(5, 5);
	private JPanel currentPanel = new JPanel(cl);
	private final boolean isEAV;
	private final JLabel l2 = new JLabel("No device is attached.");
	/**
	 * Turns each detection result into the status text under the device panel and into the Next
	 * button's state.
	 */
	private final DeviceInfoPanel devInfoPanel = new DeviceInfoPanel(9) {
		@Override
		protected void setDetected(boolean b) {
			super.setDetected(b);
			// Must run before updateButtons below, which reads isSeen to decide whether Next is
			// enabled.
			setSeen(b);
			String txt;
			if (b) {
				txt = "Your device has been detected. Click 'Next' to continue.";
			} else {

				txt = "<html>No attached T.O.V.A. USB device can be found. Please check your connections or click 'Help' for " +
					"more information on setting up the T.O.V.A. hardware. Click 'Refresh' to verify your connection.";
			}
			l2.setText(txt);
			updateButtons();
		}

		@SuppressWarnings("ForLoopReplaceableByForEach") @Override
		protected String status(USBDStatus status) {
			String line = "History:";
			for( USBDStatus.Error error : status.errorHistory ){
				info(line, error);
				line = "";
			}
			return "";
		}
	};
	private final JButton next = new JButton(new AbstractAction("Next") {
		public void actionPerformed(ActionEvent arg0) {
			// The index is bumped before updateButtons so the buttons and help key match the card
			// now shown.
			panel++;
			cl.next(currentPanel);
			updateButtons();

			// Reaching the USB page starts a detection, whose setDetected callback updates the
			// label and Next.
			if (panel == 1) devInfoPanel.refresh();
			// Resizes the window to fit the newly shown card.
			pack();
		}
	});
	private final JButton back = new JButton(new AbstractAction("Back") {
		public void actionPerformed(ActionEvent arg0) {
			panel--;
			cl.previous(currentPanel);
			updateButtons();
			pack();
		}
	});
	private final JButton cancel = new JButton(new AbstractAction("Cancel") {
		public void actionPerformed(ActionEvent arg0) {
			cancelOrClose();
		}
	});
	private final JButton finish = new JButton(new AbstractAction("Finish") {
		public void actionPerformed(ActionEvent arg0) {
			setVisible(false);
			if (parent != null) parent.notifyDone(HardwareWizard.this);
		}
	});

	public HardwareWizard(DoneListener dl) {
		super("Hardware Setup Wizard");
		setLayout(new BorderLayout(5, 5));
		setPreferredSize(new Dimension(600, 400));
		parent = dl;

		next.setMnemonic('N');
		back.setMnemonic('B');
		// Finish shares 'N' with Next; updateButtons shows Next only below the last page and
		// Finish only on it, so both are never visible together.
		finish.setMnemonic('N');
		cancel.setMnemonic('C');

		// Must be set before the pages are built, because setupHardwarePanel reads isEAV for its
		// text.
		isEAV = SystemPrefs.get().getLaunchOption() == SystemPrefs.LaunchOption.EAV;

		// Adding order fixes each page's index; the USB page must be index 1, since updateButtons
		// and the Next action test panel == 1.
		addWizardPage(setupHardwarePanel(), "setup");
		addWizardPage(usbdPanel(), "usbd");
		addWizardPage(microswitchPanel(), "microswitch");

		// EAV gives six pages (indices 0 to 5); otherwise there are four (0 to 3).
		if (isEAV) {
			addWizardPage(videoPanel(), "video");
			addWizardPage(audioPanel(), "audio");
			addWizardPage(lastPanel(), "last");
		} else {
			addWizardPage(testPTEPanel(), "pte");
		}

		final JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		rightButtons.add(back);
		rightButtons.add(next);
		rightButtons.add(finish);
		rightButtons.add(cancel);
		leftButtons.add(helpButton);

		getRootPane().setDefaultButton(next);
		// Runs after all pages are added because it counts the cards; at panel 0 Back is hidden
		// and Next is enabled.
		updateButtons();

		URL url = UI.class.getResource("tova_logo_small.png");
		add(new JLabel("", new ImageIcon(url), JLabel.CENTER), BorderLayout.NORTH);
		add(currentPanel, BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(leftButtons, BorderLayout.WEST);
		buttons.add(rightButtons, BorderLayout.EAST);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// Closing the window goes through the same confirmation as Cancel; DO_NOTHING_ON_CLOSE
		// below stops Swing from closing it before the user answers.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelOrClose();
			}
		});
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The constructor shows the window itself, so callers only construct it.
		setVisible(true);
	}

	/**
	 * The title is the CardLayout card name; the help key is the title with the "hardware_wizard_"
	 * prefix.
	 */
	private void addWizardPage(JPanel panel, String title) {
		currentPanel.add(panel, title);
		wizardPages.add("hardware_wizard_" + title);
	}

	private void updateButtons() {
		// Index of the final card, e.g. 3 without EAV and 5 with it.
		final int lastPanel = currentPanel.getComponents().length - 1;
		back.setVisible(panel > 0);
		next.setVisible(panel < lastPanel);
		finish.setVisible(panel == lastPanel);
		// Next is always enabled on page 0, and on page 1 only once a device is detected. On the
		// middle pages it starts disabled until that page's own check enables it. Example without
		// EAV: at panel 2, Next stays off until the microswitch test passes.
		next.setEnabled(panel == 0 || panel == lastPanel || (panel == 1 && isSeen));
		// Cancel is disabled on the last page, leaving Finish or the window close box as the way
		// out.
		cancel.setEnabled(panel < lastPanel);

		// Focus is requested through invokeLater, so it runs after the current event has been
		// handled and the visibility changes above are in place.
		final JButton b = panel < lastPanel ? next : finish;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.requestFocusInWindow();
			}
		});
		helpButton.setKey(wizardPages.get(panel));
	}
	private void setSeen(boolean seen) {
		isSeen = seen;
	}

	private JPanel setupHardwarePanel() {
		JPanel p = new JPanel(new BorderLayout(5, 5));

		JLabel l = new JLabel("<html>Welcome to the Hardware Setup wizard. The purpose of this wizard is to test that your " +
			"hardware has been installed correctly.<br><br>If you haven't already installed your T.O.V.A. hardware, " +
			"please use the Installation guide to do so now. Look for \"" +
			(isEAV ? "EXTERNAL AUDIO/VIDEO (EAV) SETUP" : "PRECISION TEST ENVIRONMENT (PTE) SETUP") +
			"\" in Step 3, \"Set up the hardware\", of the Installation Guide.<br><br>" +
			"When you've finished, choose 'Next' to test your hardware setup.");

		p.add(l, BorderLayout.NORTH);

		JButton b;
		p.add(b = new JButton(new AbstractAction("View Installation Guide") {
			public void actionPerformed(ActionEvent arg0) {
				new ManualFrame(new File(Platform.getDocsPath(), "Installation Guide.pdf"));
			}
		}));
		b.setMnemonic('V');

		p.add(TPanel.wrap(b), BorderLayout.CENTER);

		return p;
	}

	@SuppressWarnings("SameParameterValue")
	private static void addLeft(Container p, Component c) {
		p.add(c);
		if (c instanceof JComponent) ((JComponent) c).setAlignmentX(JComponent.LEFT_ALIGNMENT);
	}

	private JPanel usbdPanel(){
		JPanel p = new JPanel(new BorderLayout(5, 5));
		JLabel l = new JLabel("<html>First, we will check if your T.O.V.A. USB device has been attached correctly.");

		JButton b;

		Box p2 = Box.createVerticalBox();
		devInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel p3 = new JPanel();
		p3.add(devInfoPanel);
		addLeft(p2, p3);
		addLeft(p2, l2);
		p2.add(Box.createVerticalStrut(5));
		addLeft(p2, b = new JButton(new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent arg0) { devInfoPanel.refresh(); }
		}));
		b.setMnemonic('R');

		p.add(l, BorderLayout.NORTH);
		p.add(p2, BorderLayout.CENTER);
		return p;
	}

	private void testMicroswitch(final JLabel l) {
		// The callback sets Next to the test result, so a failed re-test disables Next again after
		// an earlier pass.
		new TestMicroswitch(new Done() {
			public void doneAction(boolean result) {
				String txt;
				if (result) {
					txt = "Your microswitch is working successfully.";
				} else {
					txt = "<html>Your microswitch may not be working.<br><br>" +
						"Click 'Help' for more information on attaching the microswitch or 'Check microswitch' to re-test.";
				}
				l.setText(txt);
				next.setEnabled(result);
			}
		});

	}

	private JPanel microswitchPanel() {
		JPanel p = new JPanel(new BorderLayout(5, 5));

		final String txt = "Next, let's verify that your microswitch is attached and working. Click 'Check microswitch' to test.";
		final JLabel l = new JLabel(txt);

		// p2 uses JPanel's default FlowLayout, which ignores the NORTH constraint below and
		// centres the button in a row.
		JPanel p2 = new JPanel();
		JButton b = new JButton(new AbstractAction("Check microswitch") {
			public void actionPerformed(ActionEvent arg0) { testMicroswitch(l); }
		});
		b.setMnemonic('M');
		p2.add(b, BorderLayout.NORTH);

		JPanel p3 = new JPanel();
		p3.add(l);

		p.add(p3, BorderLayout.NORTH);
		p.add(p2, BorderLayout.CENTER);


		return p;
	}

	private JPanel videoPanel() {
		JPanel p = new JPanel(new BorderLayout(5, 5));

		JLabel l = new JLabel("<html>Next, let's verify your EAV video connections.<br><br>" +
			"Click 'Check EAV video'. If your screen displays the full-screen T.O.V.A. logo image, click 'Next' to continue. If " +
			"you cannot see the logo, re-check your connections and click 'Check EAV Video' again.");
		p.add(l, BorderLayout.NORTH);


		JPanel p2 = new JPanel();
		JButton b = new JButton(new AbstractAction("Check EAV video") {
			public void actionPerformed(ActionEvent arg0) {
				// Next is enabled as soon as the video check is launched; whether the logo
				// appeared is left for the user to judge from the instructions.
				new TestVideo();
				next.setEnabled(true);
			}
		});
		b.setMnemonic('V');
		p2.add(b);
		p.add(p2, BorderLayout.CENTER);

		return p;
	}

	private JPanel audioPanel() {
		JPanel p = new JPanel(new BorderLayout());
		JLabel l = new JLabel("Next, let's verify your EAV audio connections and adjust your volume.");
		l.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		p.add(l, BorderLayout.NORTH);
		// The audio panel is handed the Next button along with its controls.
		p.add(getAudioPanel(next), BorderLayout.CENTER);

		return p;
	}

	private JPanel lastPanel() {
		JPanel p = new JPanel(new BorderLayout(5, 5));

		final String txt = "<html>The T.O.V.A. EAV hardware setup is complete.<br><br>" +
			"You will need to calibrate your display before you can administer a " +
			"visual TOVA test, so we recommend that you click 'Calibrate display' now and follow " +
			"the instructions. Then, click 'Finish' to end the hardware setup wizard.";

		p.add(new JLabel(txt), BorderLayout.NORTH);

		JButton b = new JButton(new AbstractAction("Calibrate display") {
			public void actionPerformed(ActionEvent arg0) {
				// Calibration starts only when the instructions dialog returns 'o'; any other
				// answer leaves the wizard unchanged.
				final char result = CalibrateMonitor.displayCalibrationInstructions(HardwareWizard.this);
				if (result != 'o')
					return;

				final CalibrateMonitor calibrate = new CalibrateMonitor();
				// Failures go to the handler built by ErrorDialog with the "Calibration failed."
				// message. On completion the runnable shows the measured calibration.
				calibrate.runCalibration(ErrorDialog.usbdHandler("Calibration failed."), new Runnable() {
					public void run() {
						showCalibration(calibrate.getCalibration(), true);
					}
				});
			}
		});
		b.setMnemonic('D');
		JPanel p2 = new JPanel();
		p2.add(b);
		p.add(p2, BorderLayout.CENTER);
		return p;
	}

	private JPanel testPTEPanel() {
		JPanel p = new JPanel(new BorderLayout(5, 5));

		final String txt = "<html>Your T.O.V.A. hardware has been set up correctly for PTE testing.<br><br>" +
			"You should test the functionality of your PTE setup before administering your first T.O.V.A. test. Click 'Test PTE'" +
			" to reboot your system and test this now. Otherwise, you can run 'Test PTE' later by selecting 'Help' from the main " +
			"window.<br><br>" +
			"Click 'Finish' to end this hardware setup wizard now.";

		JLabel l = new JLabel(txt);
		p.add(l, BorderLayout.NORTH);

		JButton b = new JButton(new AbstractAction("Test PTE") {
			public void actionPerformed(ActionEvent e) {
				// thisWindow is used because inside the anonymous action "this" is the action, not
				// the wizard.
				TestPTEDialog.checkUSBDAndShow(thisWindow, false);
			}
		});
		b.setMnemonic('T');
		JPanel p2 = new JPanel();
		p2.add(b);
		p.add(p2, BorderLayout.CENTER);

		return p;
	}

	/**
	 * Asks the user to confirm leaving with the hardware unverified. Any answer other than 'r'
	 * ("Return to hardware setup") hides the wizard.
	 */
	private void cancelOrClose() {
		StringBuilder s = new StringBuilder("Warning\n\n");
		s.append("Your T.O.V.A. hardware setup has not been verified.");

		final TButton[] buttons = {new TButton("Return to hardware setup", 'r'), new TButton("Cancel", 'c')};
		final char response = TOptionPane.showOptionDialog(this, NarrowOptionMessage.get(s.toString(), 8, 80), "Cancel?", buttons);

		if (response == 'r') return;

		setVisible(false);
		// The listener is optional; with a null listener the wizard is only hidden. Both paths
		// call the same notifyDone as Finish.
		if (parent != null) parent.notifyDone(this);
	}
}
