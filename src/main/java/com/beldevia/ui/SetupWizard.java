/*
 * Walks an administrator through three cards (database type and shared path, default launch
 * option, and a closing page) and saves the choices into AdminPrefs and SystemPrefs. Radio buttons
 * and the path field are bound through buffered JGoodies models, so edits stay in the buffer until
 * a commit. Finish and Advanced commit both presentation models and flush SystemPrefs, while
 * cancelling flushes the buffers, discarding the edits, before exiting. The panel field counts the
 * visible card and drives which buttons updateButtons shows, and closing the window leads to the
 * same confirmation as Cancel.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.SystemPrefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Wizard to set up the T.O.V.A.
 * 
 */
public class SetupWizard extends TFrame implements WindowListener {
	
	/**
	 * Zero-based index of the visible card, from 0 to 2; it must move in step with the CardLayout,
	 * which is why Next and Back change both together.
	 */
	private int panel = 0;
	final CardLayout cl = new CardLayout(5,5);
	private JPanel currentPanel = new JPanel(cl);
	/**
	 * Next and Back need no bounds check because updateButtons hides Next on the last card and
	 * Back on the first; pack resizes the frame to fit the new card.
	 */
	private final JButton next = new JButton(new AbstractAction("Next") {
		public void actionPerformed(ActionEvent e) { panel++; cl.next(currentPanel); updateButtons(); pack(); }
	});
	private final JButton back = new JButton(new AbstractAction("Back") {
		public void actionPerformed(ActionEvent e) { panel--; cl.previous(currentPanel); updateButtons(); pack(); }
	});
	/**
	 * If either commit or the flush throws, the error is shown and the wizard stays open;
	 * otherwise the preferences frame opens and the wizard is disposed rather than exited.
	 */
	private final JButton advanced = new JButton(new AbstractAction("Advanced") {
		public void actionPerformed(ActionEvent e) {
			try {
				adminModel.triggerCommit();
				systemModel.triggerCommit();
				SystemPrefs.get().flush();
			} catch (Exception ex) {
				new ExceptionDialog(ex);
				return;
			}
			new PreferencesFrame(true);
			dispose();
		}
	});
	private final JButton cancel = new JButton(new AbstractAction("Cancel") {
		public void actionPerformed(ActionEvent e) {
			cancelOrClose();
		}
	});
	/**
	 * Uses the same commit-then-flush order as Advanced; the program ends only after a successful
	 * save.
	 */
	private final JButton finish = new JButton(new AbstractAction("Finish") {
		public void actionPerformed(ActionEvent e) {
			try {
				adminModel.triggerCommit();
				systemModel.triggerCommit();
				SystemPrefs.get().flush();
			} catch (Exception ex) {
				new ExceptionDialog(ex);
				return;
			}
			System.exit(0);
		}
	});
	
	final PresentationModel<AdminPrefs> adminModel = new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());
	final PresentationModel<SystemPrefs> systemModel = new PresentationModel<SystemPrefs>(SystemPrefs.get());
	/**
	 * Buffered models hold edits apart from the preference beans until triggerCommit, so the radio
	 * buttons and path can change freely before Finish or Advanced.
	 */
	final ValueModel launchOptionModel = systemModel.getBufferedModel("launchOption");
	final ValueModel dbTypeModel = adminModel.getBufferedModel("databaseType");
	final ValueModel sharedDBPathModel = adminModel.getBufferedModel("sharedDBPath");
	
	/**
	 * Construct a Setup Wizard and run it.
	 */
	public SetupWizard() {
		super("Setup wizard");
		setLayout(new BorderLayout(5,5));
		
		// mnemonics
		next.setMnemonic('n');
		back.setMnemonic('b');
		// Finish can share 'n' with Next because updateButtons never shows both at once: Next is
		// shown while panel < 2, and Finish only when panel == 2.
		finish.setMnemonic('n');
		advanced.setMnemonic('a');
		cancel.setMnemonic('c');
		
		// currentPanel
		currentPanel.add(dbTypePanel(), "1");
		currentPanel.add(launchSettingPanel(), "2");
		currentPanel.add(lastPanel(), "3");
		
		// buttons
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(advanced);
		buttons.add(cancel);
		buttons.add(SetupWizard.this.getHelpButton());
		getRootPane().setDefaultButton(next);
		// Sets up the first card's buttons: Back, Finish and Advanced are hidden and Next gets
		// focus.
		updateButtons();

		// wizard looks
		URL url = UI.class.getResource("tova_desktop_logo.png");
		add(new JLabel("", new ImageIcon(url), SwingConstants.CENTER), BorderLayout.NORTH);
		add(currentPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		addWindowListener(this);
		// DO_NOTHING_ON_CLOSE leaves closing to windowClosing, which asks for confirmation instead
		// of letting the frame vanish with its edits still buffered.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setVisible(true);
	}
	
	/**
	 * Button visibility follows panel: on card 0 Back is hidden, and on card 2 Next gives way to
	 * Finish and Advanced; focus goes to whichever of Next or Finish is shown.
	 */
	public void updateButtons() {
		back.setVisible(panel > 0);
		next.setVisible(panel < 2);
		finish.setVisible(panel == 2);
		advanced.setVisible(panel == 2);
		if (panel < 2)
			next.requestFocusInWindow();
		else
			finish.requestFocusInWindow();
	}
	
	public JPanel dbTypePanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		JLabel l = new JLabel("Please choose the type and location of the T.O.V.A. database(s). " +
				"Please choose 'Help' if you need help making this choice.");
		
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		String txt = "Separate databases for each user stored in their home directories.";
		JRadioButton rb;
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.PRIVATE, txt));
		rb.setMnemonic('e');
		
		txt = "Shared database for all users stored in a shared directory.";
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.SHARED, txt));
		rb.setMnemonic('s');
		Box p2 = new LeftBox(BoxLayout.Y_AXIS);
		p2.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
		fields.add(p2);
		final JTextField sharedDBPath = BasicComponentFactory.createTextField(sharedDBPathModel);
		p2.add(new JLabel("Path:"));
		p2.add(sharedDBPath);
		final JButton sharedDBBrowse;
		p2.add(sharedDBBrowse = new JButton(new AbstractAction("Browse...") {
			public void actionPerformed(ActionEvent e) {
				browseForDirectory(sharedDBPathModel);
			}
		}));
		sharedDBBrowse.setMnemonic(KeyEvent.VK_B);
		// The path field and Browse button are enabled only while SHARED is selected. The instance
		// initializer runs propertyChange once so the initial state matches the loaded preference
		// before any change fires; its event argument is unused, so null does no harm.
		dbTypeModel.addValueChangeListener(new PropertyChangeListener() {
			{propertyChange(null);} // init
			public void propertyChange(PropertyChangeEvent e) {
				boolean isShared = dbTypeModel.getValue()==AdminPrefs.DatabaseType.SHARED;
				sharedDBPath.setEnabled(isShared);
				sharedDBBrowse.setEnabled(isShared);
			}
		});
		p.add(l, BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);
		return p;
	}
	
	/**
	 * @param vm ValueModel, that is, the value of the {@link JTextField} for which to get the path 
	 */
	private void browseForDirectory(ValueModel vm) {
		// The chooser opens at the parent of the current path, so a stored path ending in the data
		// folder starts the dialog where that folder can be picked again.
		File parentPath = new File((String)vm.getValue()).getParentFile();
		JFileChooser fc = new JFileChooser(parentPath);
		fc.setDialogTitle("Select the location of the 'data' folder");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setApproveButtonText("Select");
		if (fc.showOpenDialog(thisWindow) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String dataDir = file.getAbsolutePath();
			// The stored path always ends in a folder named data: picking /srv/tova gives
			// /srv/tova/data with the platform separator, while picking /srv/tova/data is kept as
			// is. Nothing changes if the dialog is cancelled.
			if (!"data".equals(file.getName()))
				dataDir += File.separator + "data";
			vm.setValue(dataDir);
		}
	}
	
	public JPanel launchSettingPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		JLabel l = new JLabel("Please choose the default type of session for the T.O.V.A. " +
				"Please choose 'Help' if you need help making this choice.");
		
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		String txt = "Use the External Audio/Visual session to be able to administer sessions " +
				"without rebooting (requires an external monitor, like on a desktop PC).";
		JRadioButton rb;
		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel, SystemPrefs.LaunchOption.EAV, txt));
		rb.setMnemonic('u');
		txt = "Reboot into the Precision Test Environment (PTE) to use a built in screen, " +
				"like on a laptop (requires your computer to reboot for each session).";
		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel, SystemPrefs.LaunchOption.PTE, txt));
		rb.setMnemonic('r');
		
		p.add(l, BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);
		return p;
	}
	
	public JPanel lastPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		String txt = "<html>Choose 'Finish' to finish setting up the T.O.V.A.<br>" +
				"<br>If you wish to set more options while in administrator mode, please " +
				"choose the 'Advanced' button.";
		JLabel l = new JLabel(txt);
		p.add(l, BorderLayout.NORTH);
		return p;
	}
	
	private void cancelOrClose() {
		StringBuilder s = new StringBuilder("Warning\n\n");
		s.append("Exiting the T.O.V.A. setup will set all default preferences for the T.O.V.A. ");
		s.append("which may not be the preferences you need. Although you can change all ");
		s.append("preferences from within the T.O.V.A. preferences dialog (assuming you have ");
		s.append("administrator rights to your computer), we suggest that you return to the ");
		s.append("setup and carefully choose your settings.");
		TButton[] buttons = {
				new TButton("Return to setup", 'r'),
				new TButton("Cancel", 'c')
		};
		// Any answer other than 'r' leaves the wizard: triggerFlush drops the buffered edits so
		// nothing chosen here is committed, and then the program exits.
		char response = TOptionPane.showOptionDialog(SetupWizard.this,
				NarrowOptionMessage.get(s.toString(), 8, 80), "Cancel?", buttons);
		if (response == 'r')
			return;
		else {
			adminModel.triggerFlush();
			systemModel.triggerFlush();
			System.exit(0);
		}
	}
	
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * Closing the window goes through the same confirmation as the Cancel button.
	 */
	public void windowClosing(WindowEvent e) {
		cancelOrClose();
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	
	public static void main(String[] args) throws Exception {
		new SetupWizard();
	}
	
}
