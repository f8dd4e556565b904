/*
 * Runs a four-step first-run setup window that picks the database sharing mode and the test launch
 * option, then hands off to hardware setup. The Next and Back actions move an integer step counter
 * in lockstep with a CardLayout, and updateButtons shows the controls that fit that step. Radio
 * buttons edit buffered preference models, so nothing reaches the preference beans until Finish or
 * More settings commits them. Cancel or closing the window discards those buffers after a
 * confirmation. The process exits on that cancel, or when the hardware wizard later reports done
 * through notifyDone.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.db.DoneListener;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class ConfigurationWizard extends TFrame implements DoneListener {

	@Override
	public void notifyDone(Object source) {
		System.exit(0);
	}
	
	/** The panel number of the current screen  */
	private int panel = 0;
	
	/** CardLayout used for multiple panels in the same card*/
	private final CardLayout cl = new CardLayout(5,5);
	
	/** card for all of the currentPanel sub-panels */
	private JPanel currentPanel = new JPanel(cl);
	
	private final JButton next = new JButton(new AbstractAction("Next") {
		public void actionPerformed(ActionEvent e) {
			// skip the XP sleep-mode warning unless EAV is used on XP
			if (panel == 1 && (!Platform.isXP() || launchOptionModel.getValue() != SystemPrefs.LaunchOption.EAV)) {
				panel++;
				cl.next(currentPanel);
			}
			// Next is hidden on the last card, so CardLayout.next never wraps around to the first
			// card.
			panel++;
			cl.next(currentPanel);
			updateButtons();
			pack();
		}
	});
	
	private final JButton back = new JButton(new AbstractAction("Back") {
		public void actionPerformed(ActionEvent e) {
			// Mirrors the skip in Next: from the final card, Back returns straight to the launch
			// option card when the warning would have been skipped. The option cannot change on
			// the final card, so the same test gives the same result in both directions.
			if (panel == 3 && (!Platform.isXP() || launchOptionModel.getValue() != SystemPrefs.LaunchOption.EAV)) {
				panel--;
				cl.previous(currentPanel);
			}
			panel--;
			cl.previous(currentPanel);
			updateButtons();
			pack();
		}
	});
	
	/**
	 * Assigned in the constructor before the first updateButtons call, which reads it.
	 */
	private final HelpButton help;
	
	private final JButton more = new JButton(new AbstractAction("More settings") {
		public void actionPerformed(ActionEvent e) {
			try {
				// Committing copies the buffered choices into the preference beans, and flush
				// persists the system preferences. On any exception the error is shown and the
				// wizard stays open and visible.
				adminModel.triggerCommit();
				systemModel.triggerCommit();		
				SystemPrefs.get().flush();
			} catch (Exception ex) {
				new ErrorDialog(ex);
				return;
			}
			setVisible(false);
			// Opens the full preferences frame and then hardware setup, which later calls
			// notifyDone on this frame.
			new PreferencesFrame(true);
			new HardwareWizard(ConfigurationWizard.this);
		}
	});
	
	private final JButton cancel = new JButton(new AbstractAction("Cancel") {
		public void actionPerformed(ActionEvent e) {
			cancelOrClose();
		}
	});
	
	private final JButton finish = new JButton(new AbstractAction("Finish") {
		public void actionPerformed(ActionEvent e) {
			try {
				adminModel.triggerCommit();
				systemModel.triggerCommit();		
				SystemPrefs.get().flush();
			} catch (Exception ex) {
				new ErrorDialog(ex);
				return;
			}
			setVisible(false);
			new HardwareWizard(ConfigurationWizard.this);
		}
	});
	
	/**
	 * Buffered models let the radio buttons edit without touching the beans until triggerCommit;
	 * triggerFlush in cancelOrClose throws the edits away.
	 */
	final PresentationModel<AdminPrefs> adminModel = new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());
	
	final ValueModel dbTypeModel = adminModel.getBufferedModel("databaseType");
	final ValueModel sharedDBPathModel = adminModel.getBufferedModel("customSharedDBPath");	
	
	final PresentationModel<SystemPrefs> systemModel = new PresentationModel<SystemPrefs>(SystemPrefs.get());
	final ValueModel launchOptionModel = systemModel.getBufferedModel("launchOption");	

	public ConfigurationWizard() {
		super("Configuration Wizard");
		setLayout(new BorderLayout(5, 5));
		setPreferredSize(new Dimension(500, 300));
		
		next.setMnemonic(KeyEvent.VK_N);
		back.setMnemonic(KeyEvent.VK_B);
		// Finish shares Next's mnemonic; updateButtons never shows both at once, so the key
		// reaches whichever is visible.
		finish.setMnemonic(KeyEvent.VK_N);
		more.setMnemonic(KeyEvent.VK_M);
		cancel.setMnemonic(KeyEvent.VK_C);

		// Cards are added in step order, and CardLayout.next/previous follow insertion order,
		// which the panel index relies on.
		currentPanel.add(dbTypePanel(), "1");
		currentPanel.add(launchSettingPanel(), "2");
		currentPanel.add(eavXPWarningPanel(), "3");		
		currentPanel.add(lastPanel(), "4");
		
		
		
		JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightButtons.add(back);
		rightButtons.add(next);
		rightButtons.add(finish);
		rightButtons.add(cancel);
		leftButtons.add(help = getHelpButton());
		leftButtons.add(more);
		
		
		getRootPane().setDefaultButton(next);
		updateButtons();
		
		URL url = UI.class.getResource("tova_logo_small.png");
		add(new JLabel("", new ImageIcon(url), SwingConstants.CENTER), BorderLayout.NORTH);
		add(currentPanel, BorderLayout.CENTER);
		
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(leftButtons, BorderLayout.WEST);
		buttons.add(rightButtons, BorderLayout.EAST);
		add(buttons, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		// Because of DO_NOTHING_ON_CLOSE, the window close button only acts through cancelOrClose
		// and its confirmation.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelOrClose();
			}
		});
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setVisible(true);
	}
		
	private void updateButtons() {
		// Back appears from the second card on and Next up to the third; Finish and More appear
		// only on the last. Help points to the sleep-mode instructions only on the XP warning
		// card.
		back.setVisible(panel > 0);
		next.setVisible(panel < 3);
		help.setKey(panel == 2 ? "SleepModeXP" : "ConfigurationWizard");
		finish.setVisible(panel == 3);
		more.setVisible(panel == 3);
		if (panel < 3)
			next.requestFocusInWindow();
		else
			finish.requestFocusInWindow();
	}
	
	private JPanel dbTypePanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		String message =  "<html>Do you want to share your T.O.V.A. data between all users (clinicians, testers, etc.) on this system? We recommend all users sharing the same database. Please " +
			"choose 'Help' if you need help making this choice.";
		JLabel l = new JLabel(message);
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		JRadioButton rb;
		
		String txt = "Shared database for all users on this computer stored in a shared directory.";
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.SHARED, txt));
		rb.setMnemonic(KeyEvent.VK_S);

		txt = "Separate databases for each login on this computer stored in their home directories.";
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.PRIVATE, txt));
		rb.setMnemonic(KeyEvent.VK_E);

		p.add(l, BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);

		return p;
	}
	
	private JPanel launchSettingPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		String message =  "<html>Please choose the hardware setup you will use for administering T.O.V.A. tests. Please " +
			"choose 'Help' if you need help making this choice.";
		JLabel l = new JLabel(message);
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		JRadioButton rb;
		
		String txt = "<html>Use the External Audio/Video (EAV) setup to be able to administer " +
				"sessions without rebooting. This requires an external monitor and speakers, like on a desktop PC.";
		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel, SystemPrefs.LaunchOption.EAV, txt));
		rb.setMnemonic(KeyEvent.VK_U);

		txt = "<html>The Precision Test Environment (PTE) setup allows you to use a built-in " +
				"screen and speakers, like on a laptop. This requires your computer to reboot to the PTE for each session.";
		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel, SystemPrefs.LaunchOption.PTE, txt));
		rb.setMnemonic(KeyEvent.VK_R);

		p.add(l, BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);

		return p;
	}

	private JPanel eavXPWarningPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		String txt = "<html>WARNING! If you are using External A/V (EAV) testing in Windows XP, you should be sure to" +
				" <b><i>turn off standby/sleep mode</i></b>. It is possible for your system to go to sleep during a T.O.V.A. test, " +
				"which will cause the results of the test to be lost.<br><br>Click 'Help' " +
				"for step-by-step instructions on changing this setting and then click 'Next' once you are finished.";
		JLabel l = new JLabel(txt);
		p.add(l, BorderLayout.NORTH);
		return p;
	}

	private JPanel lastPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		String txt = "<html>The T.O.V.A. software has been successfully installed and configured.<br><br>" +
				"Click 'Finish' to save your selections and start Hardware Setup.";
		JLabel l = new JLabel(txt);
		p.add(l, BorderLayout.NORTH);
		return p;
	}


	private void cancelOrClose() {
		StringBuilder s = new StringBuilder("Warning\n\n");
		s.append("Exiting the T.O.V.A. Configuration wizard will set default preferences for the ");
		s.append("T.O.V.A. which may not be the preferences you need. Although you can change all ");
		s.append("preferences from within the T.O.V.A. preferences dialog (assuming you have ");
		s.append("administrator rights to your computer), we suggest that you return to the ");
		s.append("Configuration wizard and carefully choose your settings.");
		TButton[] buttons = {new TButton("Return to Configuration", 'r'), new TButton("Cancel", 'c')};
		// The dialog returns the mnemonic character of the chosen button. 'r' goes back to the
		// wizard; any other response discards the buffered choices and exits the whole process.
		char response = TOptionPane.showOptionDialog(this, NarrowOptionMessage.get(s.toString(), 8, 80), "Cancel?", buttons);
		if (response == 'r') return;
		adminModel.triggerFlush();
		systemModel.triggerFlush();		
		System.exit(0);
	}

}
