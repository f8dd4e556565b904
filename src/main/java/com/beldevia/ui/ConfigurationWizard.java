/*
 * Walks a first-time setup through four cards in a CardLayout: database sharing, launch setup, an
 * XP sleep-mode warning and a closing page. The panel field mirrors the visible card index (0 to
 * 3). Each Next or Back handler moves the layout and the counter together, then updateButtons
 * re-derives which buttons show. Radio buttons edit buffered models over AdminPrefs and
 * SystemPrefs, so nothing reaches those objects until Finish or More settings commits and flushes.
 * Cancel or closing the window discards the buffers and exits the process.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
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
import javax.swing.SwingUtilities;

public class ConfigurationWizard extends TFrame {

	/**
	 * Index of the card on screen, 0 for the database card up to 3 for the last. It must change in
	 * step with every cl.next or cl.previous call, or the buttons and help key will describe the
	 * wrong card.
	 */
	private int panel = 0;

	private final CardLayout cl = new CardLayout(5,5);
	private JPanel currentPanel = new JPanel(cl);
	
	private final JButton next = new JButton(new AbstractAction("Next") {
		public void actionPerformed(ActionEvent arg0) {
			// Leaving card 1 skips the warning card unless the system is XP and EAV is selected.
			// Example: on a non-XP machine at panel 1, this block moves to 2 and the shared lines
			// below move to 3, the closing card. The model is read at click time, so the current,
			// uncommitted radio choice decides.
			if(panel == 1  && 
					!(Platform.isXP() && (SystemPrefs.LaunchOption) launchOptionModel.getValue() == SystemPrefs.LaunchOption.EAV)) {
					//programmatically hit the Next button twice
					panel++;
					cl.next(currentPanel);
				}
				panel++;
				cl.next(currentPanel);
				updateButtons();
				pack();
			}
		});
	
	private final JButton back = new JButton(new AbstractAction("Back") {
		public void actionPerformed(ActionEvent arg0) {
			// Mirror of the Next skip: from the last card, step back over the warning card to the
			// launch card unless XP with EAV applies, so Back retraces the path Next took.
			if(panel == 3 
					&& !(Platform.isXP() && (SystemPrefs.LaunchOption) launchOptionModel.getValue() == SystemPrefs.LaunchOption.EAV)) {
				//programmatically hit the Back button twice
				panel--;
				cl.previous(currentPanel);
			}
			panel--;
			cl.previous(currentPanel);
			updateButtons();
			pack();
		}
	});
	
	private final HelpButton help;
	
	private final JButton more = new JButton(new AbstractAction("More settings") {
		public void actionPerformed(ActionEvent arg0) {
			try {
				// Both buffered models push their values into the preference objects before
				// SystemPrefs is flushed. Any exception shows an error dialog and returns, leaving
				// the wizard open.
				adminModel.triggerCommit();
				systemModel.triggerCommit();
				SystemPrefs.get().flush();
			}
			catch(Exception ex) {
				new ErrorDialog(ex);
				return;
			}
			// The frame is hidden before the full preferences window and then the hardware wizard
			// are started.
			setVisible(false);
			new PreferencesFrame(true);
			HardwareWizard.launchAfterInstall();
		}
	});
		
	private final JButton cancel = new JButton(new AbstractAction("Cancel" ) {
		public void actionPerformed(ActionEvent arg0) {
			cancelOrClose();
		}
	});
	
	private final JButton finish = new JButton(new AbstractAction("Finish" ) {
		public void actionPerformed(ActionEvent arg0) {
			// Same commit-and-flush sequence as More settings, followed only by the hardware
			// wizard.
			try {
				adminModel.triggerCommit();
				systemModel.triggerCommit();
				SystemPrefs.get().flush();
			}
			catch(Exception ex) {
				new ErrorDialog(ex);
				return;
			}
			setVisible(false);
			HardwareWizard.launchAfterInstall();
		}
	});
	
	/**
	 * Buffered models keep the wizard's edits apart from the AdminPrefs and SystemPrefs objects:
	 * triggerCommit copies them in, triggerFlush drops them. The button actions above read these
	 * fields only when clicked, after construction has set them.
	 */
	final PresentationModel<AdminPrefs> adminModel = 
		new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());
	final ValueModel dbTypeModel = 
		adminModel.getBufferedModel("databaseType");
	
	final PresentationModel<SystemPrefs> systemModel = 
		new PresentationModel<SystemPrefs>(SystemPrefs.get());
	final ValueModel launchOptionModel =
		systemModel.getBufferedModel("launchOption");
	
	public ConfigurationWizard() {

		super("Configuration Wizard");

		this.setLayout(new java.awt.BorderLayout(5,5));

		setPreferredSize(new java.awt.Dimension(500,300));

		next.setMnemonic('N');
		back.setMnemonic('B');
		// Finish shares Next's 'N' mnemonic; updateButtons never shows both at once, so Alt+N
		// reaches whichever is visible.
		finish.setMnemonic('N');
		more.setMnemonic('M');
		cancel.setMnemonic('C');
		
		// Navigation only calls next and previous, so it depends on this add order rather than on
		// the card names.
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
		
		// help must be assigned here, before the updateButtons call below, which calls setKey on
		// it.
		leftButtons.add(help = getHelpButton());
		leftButtons.add(more);
				
		updateButtons();
		
		URL url = UI.class.getResource("tova_logo_small.png");
		
		add( new JLabel("", new ImageIcon(url), SwingConstants.CENTER), BorderLayout.NORTH);
		add(currentPanel, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(leftButtons, BorderLayout.WEST);
		buttons.add(rightButtons,BorderLayout.EAST);
		add(buttons, BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(null);
		
		// With DO_NOTHING_ON_CLOSE, a title-bar close goes only through this listener and gets the
		// same confirmation as Cancel.
		addWindowListener(new WindowAdapter() { 
			public void windowClosing(WindowEvent e) { cancelOrClose(); }
		});		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		setVisible(true);
	}
	
	/**
	 * Derives button visibility, help topic and default button from panel alone: 0 hides Back, 2
	 * switches help to the sleep-mode topic, 3 swaps Next for Finish and More settings.
	 */
	private void updateButtons() {
		
		back.setVisible(this.panel > 0);
		next.setVisible(this.panel < 3);
		help.setKey(this.panel == 2 ? "SleepModeXP" : "ConfigurationWizard");
		finish.setVisible(this.panel == 3);
		more.setVisible(this.panel == 3);
		
		final JButton b;
		
		if(this.panel < 3) 
			b = this.next;
		else 
			b = this.finish;
				
		getRootPane().setDefaultButton(b);
		
		// Focus is requested on a later event-queue pass, after this handler's visibility changes
		// and pack have run.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { b.requestFocusInWindow(); }
		});
	}
	
	private JPanel dbTypePanel() {

		JPanel p = new JPanel(new BorderLayout(5,5));
		
		JLabel l = new JLabel(
				"<html>Do you want to share your T.O.V.A. data between all users (clinicians, testers, etc.) " +
				"on this system? We recommend all users sharing the same database. Please choose 'Help' " +
		"if you need help making this choice." );
		
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		
		String txt = "Shared database for all users on this computer " +
		"stored in a shared directory.";

		JRadioButton rb;
		// Each radio button writes its constant into dbTypeModel when chosen and appears selected
		// when the model already holds that constant.
		fields.add( rb = BasicComponentFactory.createRadioButton(dbTypeModel, 
				AdminPrefs.DatabaseType.SHARED,  txt)
		);
		rb.setMnemonic('S');
		
		txt = "Separate databases for each login on this computer " +
		"stored in their home directories.";
		
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, 
				AdminPrefs.DatabaseType.PRIVATE, txt)
		);
		rb.setMnemonic('E');
		
		p.add(l, BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);
		
		return p;
	}
	
	private JPanel launchSettingPanel() {

		JPanel p = new JPanel(new BorderLayout(5,5));
		
		JLabel l = new JLabel(
				"<html>Please choose the hardware setup you will use for administering" +					" T.O.V.A. tests. Please choose 'Help' " +
		"if you need help making this choice." );
		
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		
		String txt = "<html>Use the External Audio/Video (EAV) setup to be able to administer " +
		"sessions without rebooting. This requires an external monitor and speakers, like on a desktop PC.";

		JRadioButton rb;
		fields.add( rb = BasicComponentFactory.createRadioButton(launchOptionModel, 
				SystemPrefs.LaunchOption.EAV,  txt)
		);
		rb.setMnemonic('U');
				
		txt = "<html>The Precision Test Environment (PTE) setup allows you to use a built-in screen " +
		"and speakers, like on a laptop. This requires your computer to reboot to the PTE for each session.";
		
		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel,
				SystemPrefs.LaunchOption.PTE, txt)
		);
		rb.setMnemonic('R');
		
		p.add(l, BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);
		
		return p;
	}

	private JPanel eavXPWarningPanel() {

		JPanel p = new JPanel(new BorderLayout(5,5));
		
		String txt = "<html>WARNING! If you are using External A/V (EAV) testing in Windows XP, " +
		"you should be sure to <b><i>turn off standby/sleep mode</i></b>. It is possible for your " +
		"system to go to sleep during a T.O.V.A. test, which will cause the results of the test to " +
		"be lost.<br><br>Click 'Help' for step-by-step instructions on changing this setting and " +
		"then click 'Next' once you are finished.";
		
		JLabel l = new JLabel(txt);
				
		p.add(l, BorderLayout.NORTH);
		
		return p;
	}

	private JPanel lastPanel() {

		JPanel p = new JPanel(new BorderLayout(5,5));
		
		String txt = "<html>The T.O.V.A. software has been successfully installed " +
		"and configured.<br><br>Click 'Finish' to save your selections and start Hardware Setup.";
		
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
		
		TButton[] buttons = {
				new TButton("Return to Configuration", 'r'),
				new TButton("Cancel"             , 'c')
		};

		char response = TOptionPane.showOptionDialog(this, 
				NarrowOptionMessage.get(s.toString(), 8, 80), "Cancel?", buttons);

		// Any answer other than 'r' falls through to discarding the edits and exiting.
		if ( response == 'r') return;

		// Flushing leaves the preference objects with the values they held before the wizard
		// opened; the JVM then exits.
		adminModel.triggerFlush();
		systemModel.triggerFlush();
		
		System.exit(0);
	}
}
