/*
 * Runs a card-based Swing wizard that steps the user through hardware checks: a welcome page, a
 * USB device check, a microswitch test, and then either EAV video, audio and display calibration
 * pages or a PTE test page, depending on the saved launch option. The constructor builds every
 * page up front, in order, into one CardLayout panel. The integer pageIndex mirrors which card is
 * showing. Back, Next, Finish and Cancel move the cards and then call updateButtons, which sets
 * button visibility, enablement, default focus and the help key from pageIndex. Device detection
 * and the test callbacks feed back into the Next button, so a check page only lets the user
 * advance once its check has run. When launched by the installer, closing or finishing exits the
 * process.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.FileUtility;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** 
 * A wizard to open after a successful install to help them verify their hardware.
 */
@SuppressWarnings("serial")
public class HardwareWizard extends HardwareUtils
{
	/**
	 * Help keys in the same order as the cards added to currentPanel, so pageIndex indexes both;
	 * addWizardPage is the only place that adds to either.
	 */
	private final ArrayList<String> wizardPages = new ArrayList<>();
	private final HelpButton helpButton = getHelpButton();

	/**
	 * True only while the device panel reports FOUND; updateButtons reads it to gate Next on the
	 * USB page.
	 */
	private boolean isSeen = false;
	/**
	 * Zero-based index of the visible card, kept in step by hand with every cardLayout call.
	 */
	private int pageIndex = 0;
	private final CardLayout cardLayout = new CardLayout(5, 5);
	private JPanel currentPanel = new JPanel(cardLayout);

	private final boolean isEAV;

	/**
	 * Set when launched from the installer; closing or finishing
	 * the wizard then exits the program.
	 */
	private static boolean justInstalled = false;

	/**
	 * Launch the wizard on page 2, the USB device check.
	 */
	public static void launchToPanel2()
	{
		justInstalled = true;
		new HardwareWizard(true);
	}

	/**
	 * Launch the wizard on page 1, for after a successful installation.
	 */
	public static void launchAfterInstall()
	{
		justInstalled = true;
		new HardwareWizard(false);
	}

	private final JLabel deviceStatusLabel = new JLabel("No device is attached.");
	private final DeviceInfoPanel devInfoPanel;

	private DeviceInfoPanel createDevInfoPanel()
	{
		// The overridden hooks turn the device panel's detection state into the status message and
		// re-evaluate the buttons.
		return new DeviceInfoPanel(9)
		{
			@Override
			protected void setDetected(int seen)
			{
				super.setDetected(seen);
				// isSeen is set here, before the queued update below runs, so updateButtons sees
				// the new state when it enables or disables Next.
				setSeen(seen == FOUND);
				String txt;
				switch (seen)
				{
				case SEARCHING:
					txt = "Searching for an attached T.O.V.A. USB device...";
					break;
				case FOUND:
					txt = "Your device has been detected. Click 'Next' to continue.";
					break;
				default:
					txt = "<html>No attached T.O.V.A. USB device was found. Please check your connections or click 'Help' for more information on setting up the T.O.V.A. hardware. " +
							"<br><br>Sometimes systems take a little while to recognize the attached device. " +
							"Wait 30 seconds and then click 'Refresh' to recheck the connection.";
				break;
				}
				final String FTXT = txt;
				// The label change and button refresh are queued onto the Swing event thread
				// rather than done in place.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						deviceStatusLabel.setText(FTXT);
						updateButtons();
					}
				});
			}

			@Override
			protected String status(USBDStatus status)
			{
				// Only the first error line carries the "History:" heading and later ones get an
				// empty label, so three errors yield one headed line followed by two continuation
				// lines. The empty return means the panel shows just these lines and no separate
				// status text.
				String line = "History:";
				for (USBDStatus.Error error : status.errorHistory)
				{
					addInfoLine(line, error);
					line = "";
				}
				return "";
			}
		};
	}

	private final JButton next = new JButton(new AbstractAction("Next")
	{
		@Override
		public void actionPerformed(ActionEvent actionEvent)
		{
			// Right after install, going forward from the first page hands back to
			// the installer's hardware step and exits.
			if (Platform.isWindows() && justInstalled && (pageIndex == 0))
			{
				try
				{
					FileUtility.runTool(Platform.getInstallPath().getAbsolutePath() + "\\tova8.exe", "--hw", false);
				}
				catch (Exception e)
				{
					new ErrorDialog(e);
				}
				finally
				{
					System.exit(0);
				}
			}
			pageIndex++;
			cardLayout.next(currentPanel);
			updateButtons();
			// Arriving on the USB page from page 0 triggers a fresh device search, which in turn
			// drives setDetected.
			if (pageIndex == 1)
				devInfoPanel.refresh();
			pack();
		} }); // next

	private final JButton back = new JButton(new AbstractAction("Back")
	{
		@Override
		public void actionPerformed(ActionEvent actionEvent)
		{
			// Back relies on updateButtons hiding it on page 0, which keeps pageIndex from going
			// below zero.
			pageIndex --;
			cardLayout.previous(currentPanel);
			updateButtons();
			pack();
		}
	}); // back

	private final JButton cancel = new JButton(new AbstractAction("Cancel")
	{
		@Override
		public void actionPerformed(ActionEvent actionEvent)
		{
			cancelOrClose();
		}
	}); // cancel

	private final JButton finish = new JButton(new AbstractAction("Finish")
	{
		@Override
		public void actionPerformed(ActionEvent actionEvent)
		{
			// Finish is only visible on the last card. Outside the installer flow it just hides
			// the window.
			setVisible(false);
			if (justInstalled)
				System.exit(0);
		}
	}); // finish

	/**
	 * We open with the welcome panel by default, with the other panels added to the wizard.
	 * 
	 * However, the wizard can also open straight to the USB device check page.
	 */
	public HardwareWizard(boolean startOnPage2)
	{
		super("Hardware Setup Wizard");
		setLayout(new BorderLayout(5, 5));
		setPreferredSize(new Dimension(640, 400));
		// Must be created before usbdPanel runs below, because that page embeds and configures
		// devInfoPanel.
		devInfoPanel = createDevInfoPanel();

		// initialize the controls
		next.setMnemonic(KeyEvent.VK_N);
		back.setMnemonic(KeyEvent.VK_B);
		// Finish shares Next's mnemonic; updateButtons never shows both at once, so Alt+N always
		// reaches whichever is visible.
		finish.setMnemonic(KeyEvent.VK_N);
		cancel.setMnemonic(KeyEvent.VK_C);

		// Read before any page is built, because the welcome text and the page list both depend on
		// it.
		isEAV = SystemPrefs.get().getLaunchOption() == SystemPrefs.LaunchOption.EAV;

		// add pages to the card panel.
		addWizardPage(setupHardwarePanel(), "setup");
		addWizardPage(usbdPanel(), "usbd");
		addWizardPage(microswitchPanel(), "microswitch");
		if (isEAV)
		{
			addWizardPage(videoPanel(), "video");
			addWizardPage(audioPanel(), "audio");
			addWizardPage(lastPanel(), "last");
		}
		else
		{
			addWizardPage(testPTEPanel(), "pte");
		}

		JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightButtons.add(back);
		rightButtons.add(next);
		rightButtons.add(finish);
		rightButtons.add(cancel);
		leftButtons.add(helpButton);

		// Sets the initial page-0 button state before the window is packed.
		updateButtons();

		URL url = UI.class.getResource("tova_logo_small.png");
		add(new JLabel("", new ImageIcon(url), SwingConstants.CENTER), BorderLayout.NORTH);
		add(currentPanel, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(leftButtons, BorderLayout.WEST);
		buttons.add(rightButtons, BorderLayout.EAST);

		add(buttons, BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(null);  // center

		// Paired with DO_NOTHING_ON_CLOSE below, closing the window goes through the same
		// confirmation as Cancel instead of closing directly.
		addWindowListener(new WindowAdapter()
		{ @Override public void windowClosing(WindowEvent e) { cancelOrClose(); } } );

		if (startOnPage2)
		{
			// Jumps straight to the second card by name, then bumps pageIndex from 0 to 1 to
			// match.
			cardLayout.show(currentPanel, "usbd");
			++ pageIndex;
			updateButtons();
		}

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setVisible(true);
	}

	private void addWizardPage(JPanel panel, String key)
	{
		currentPanel.add(panel, key);
		wizardPages.add("hardware_wizard_"+key);
	}

	/**
	 * Enables and disables the correct set of buttons.
	 */
	private void updateButtons()
	{
		// The last card's index is derived from the card count, so for EAV lastPanel is 5.
		int lastPanel = currentPanel.getComponents().length - 1;
		back.setVisible(pageIndex > 0);
		next.setVisible(pageIndex < lastPanel);
		finish.setVisible(pageIndex == lastPanel);
		// Next starts enabled on page 0, and on page 1 only once the device has been seen. On the
		// remaining pages it starts disabled until that page's test callback enables it. The
		// lastPanel case has no visible effect because Next is hidden there.
		next.setEnabled(pageIndex == 0 || pageIndex == lastPanel || (pageIndex == 1) && isSeen);
		// Cancel is disabled on the last page, leaving Finish as the way out.
		cancel.setEnabled(pageIndex < lastPanel);

		if (pageIndex < lastPanel)
			setFocusOn(next);
		else
			setFocusOn(finish);

		// Guards the lookup so a pageIndex past the help key list leaves the previous help key in
		// place.
		if (wizardPages.size() > pageIndex)
			helpButton.setKey(wizardPages.get(pageIndex));
	}

	private void setFocusOn(final JButton button)
	{
		// Making the button the root pane default lets Enter trigger it. The focus request is
		// deferred until queued events, such as card switches and packing, have been processed.
		getRootPane().setDefaultButton(button);
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{ button.requestFocusInWindow(); }
		});
	}

	private void setSeen(boolean b)
	{
		isSeen = b;
	}

	/* Panel generators */

	private JPanel setupHardwarePanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		JLabel label = new JLabel("<html>Welcome to the Hardware Setup wizard. " +
				"The purpose of this wizard is to test that your hardware has been installed correctly.<br><br>" +
				"If you haven't already installed your T.O.V.A. hardware, please use the Installation guide to do so now. " +
				"Look for \"" + (isEAV ? "EXTERNAL AUDIO/VIDEO (EAV) SETUP" : "PRECISION TEST ENVIRONMENT (PTE) SETUP") + "\" in Step 3, \"Set up the hardware\", of the Installation Guide." +
				"<br><br>When you've finished, choose 'Next' to test your hardware setup.");
		panel.add(label, BorderLayout.NORTH);

		JButton btnViewInstall = new JButton(new AbstractAction("View Installation Guide")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				new ManualFrame(new File(Platform.getDocsPath(), "Installation Guide.pdf"), true);
			}
		});
		panel.add(btnViewInstall);
		btnViewInstall.setMnemonic(KeyEvent.VK_V);
		panel.add(TPanel.wrap(btnViewInstall), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Left alignment keeps BoxLayout children flush against the left edge instead of centred.
	 */
	private static void addLeft(Container panel, Component component)
	{
		panel.add(component);
		if (component instanceof JComponent)
			((JComponent)component).setAlignmentX(Component.LEFT_ALIGNMENT);
	}

	private JPanel usbdPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		JLabel label = new JLabel("<html>First, we will check if your T.O.V.A. USB device has been attached correctly.");

		Box verticalBox = Box.createVerticalBox();
		// devInfoPanel is shared with the detection callbacks, so this page wraps the single
		// instance rather than making its own.
		devInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel devicePanel = new JPanel();
		devicePanel.add(devInfoPanel);
		addLeft(verticalBox, devicePanel);

		addLeft(verticalBox, deviceStatusLabel);
		verticalBox.add(Box.createVerticalStrut(5));

		// Refresh restarts the device search; each result comes back through setDetected.
		JButton btnRefresh = new JButton(new AbstractAction("Refresh")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{ devInfoPanel.refresh(); }
		});
		addLeft(verticalBox, btnRefresh);
		btnRefresh.setMnemonic(KeyEvent.VK_R);

		panel.add(label, BorderLayout.NORTH);
		panel.add(verticalBox, BorderLayout.CENTER);

		return panel;
	}

	private void testMicroswitch(final JLabel label)
	{
		// The callback reports the result. Success enables Next and gives it focus, while failure
		// disables it, so a retest that fails after an earlier success blocks advancing again.
		new TestMicroswitch(new Done()
		{
			@Override
			public void doneAction(boolean success)
			{
				String txt;
				if (success)
				{
					txt = "Your microswitch is working successfully.";
					setFocusOn(next);
				}
				else
					txt = "<html>Your microswitch may not be working." +
						"<br><br>Click 'Help' for more information on attaching the microswitch or 'Check microswitch' to re-test.";
				label.setText(txt);
				next.setEnabled(success);
			}

		});
	}

	private JPanel microswitchPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		String txt =
				"<html>Next, let's verify that your microswitch is attached and working." +
						"<br><br> Click 'Check microswitch' to test.";
		final JLabel label = new JLabel(txt);

		JPanel buttonPanel = new JPanel();
		JButton btnCheck = new JButton(new AbstractAction("Check microswitch")
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{ testMicroswitch(label); }
			} );
		buttonPanel.add(btnCheck, BorderLayout.NORTH);
		btnCheck.setMnemonic(KeyEvent.VK_M);

		JPanel labelPanel = new JPanel();
		labelPanel.add(label);
		panel.add(labelPanel, BorderLayout.NORTH);
		panel.add(buttonPanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel videoPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		JLabel label = new JLabel("<html>Next, let's verify your EAV video connections." +
				"<br><br>Click 'Check EAV video', and your screen should display a series of images, such as a T.O.V.A. logo and test stimuli. " +
				"If you see the images, click 'Next' to continue. If you do not see them, re-check your connections and click 'Check EAV Video' again.");
		panel.add(label, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel();
		JButton btnCheck = new JButton(new AbstractAction("Check EAV video")
		{
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Next is enabled as soon as the video test is launched, because only the user can
				// judge whether the images appeared.
				new TestVideo();
				next.setEnabled(true);
			}
		} );
		btnCheck.setMnemonic(KeyEvent.VK_V);
		buttonPanel.add(btnCheck);
		panel.add(buttonPanel, BorderLayout.CENTER);

		return panel;
	}
	
	private JPanel audioPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		JLabel label = new JLabel("Next, let's verify your EAV audio connections and adjust your volume.");
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		panel.add(label, BorderLayout.NORTH);
		
		// Next is handed to getAudioPanel, so the enabling of Next on this page is left to that
		// call.
		JComponent audioPanel = getAudioPanel(next);
		panel.add(audioPanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel lastPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		String txt = "<html>The T.O.V.A. EAV hardware setup is complete." +
			"<br><br>You will need to calibrate your display before you can administer a visual T.O.V.A. test, " +
			"so we recommend that you click 'Calibrate display' now and follow the instructions. " +
			"Then, click 'Finish' to end the hardware setup wizard.";

		JLabel label = new JLabel(txt);
		panel.add(label, BorderLayout.NORTH);
		JButton calibrateButton = new JButton(new AbstractAction("Calibrate display")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Calibration starts only if the instructions dialog returns true. Otherwise the
				// click does nothing.
				if (!CalibrateMonitor.displayCalibrationInstructions(HardwareWizard.this))
					return;
				final CalibrateMonitor calibrate = new CalibrateMonitor();
				// Failures go to the handler built from the "Calibration failed." message. The
				// runnable shows the resulting calibration once the run finishes.
				calibrate.runCalibration(ErrorDialog.usbdHandler("Calibration failed."), new Runnable()
				{
					@Override
					public void run()
					{
						showCalibration(calibrate.getCalibration(), true);
					}
				});
			}
		});
		calibrateButton.setMnemonic(KeyEvent.VK_D);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(calibrateButton);
		panel.add(buttonPanel, BorderLayout.CENTER);

		return panel;
	}

	private JPanel testPTEPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		String txt = "<html>Your T.O.V.A. hardware has been set up correctly for PTE testing." +
				"<br><br>You should test the functionality of your PTE setup before administering your first T.O.V.A. test. " +
				"Click 'Test PTE' to reboot your system and test this now. Otherwise, " +
				"you can run 'Test PTE' later by selecting 'Help' from the main window." +
				"<br><br>Click 'Finish' to end this hardware setup wizard now.";
		JLabel label = new JLabel(txt);
		panel.add(label, BorderLayout.NORTH);
		
		JButton btnTest = new JButton(new AbstractAction("Test PTE")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Runs the PTE check with this window as owner and false as the flag.
				TestPTEDialog.checkUSBDAndShow(thisWindow, false);
			}
		});
		btnTest.setMnemonic(KeyEvent.VK_T);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnTest);
		panel.add(buttonPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	private void cancelOrClose()
	{
		StringBuilder s = new StringBuilder("Warning\n\n");
		s.append("Your T.O.V.A. hardware setup has not been verified.");
		TButton[] buttons = {
			new TButton("Return to hardware setup", 'r'),
			new TButton("Cancel", 'c')
		};
		// Shows a two-choice dialog that returns each button's mnemonic character. 'r' keeps the
		// wizard open, and any other reply, including 'c', hides it and exits when launched from
		// the installer.
		char response = TOptionPane.showOptionDialog(
				this,
				NarrowOptionMessage.get(s.toString(), 8, 80),
				"Cancel?",
				buttons);
		if (response == 'r')
			return;
		setVisible(false);
		if (justInstalled)
			System.exit(0);
	}
}
