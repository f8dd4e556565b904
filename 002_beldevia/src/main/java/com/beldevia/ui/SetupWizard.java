package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * A wizard to set up a new installation of the T.O.V.A.
 */
@SuppressWarnings("serial")
public class SetupWizard extends TFrame implements WindowListener {
	/** Current panel */
	private int panel = 0;
	/** Layout for panels */
	final CardLayout cl = new CardLayout(5,5);
	/** Panel for showing current entry panel */
    private JPanel currentPanel = new JPanel(cl);
	/** Next entry panel button */
	private final JButton next = new JButton(new AbstractAction("Next") {
		/** Moves to next entry panel */ 
		public void actionPerformed(ActionEvent event) {
			// panel must stay in step with the card shown. Back is hidden at 0 and Next at 2,
			// which keeps it in 0..2.
			panel++;
			cl.next(currentPanel);
			updateButtons();
			// Resizes the frame to the new card's preferred size.
			pack();
		}
	});
	/** Previous entry panel button */
	private final JButton back = new JButton(new AbstractAction("Back") {
		/** Moves to previous entry panel */
		public void actionPerformed(ActionEvent event) {
			panel--;
			cl.previous(currentPanel);
			updateButtons();
			pack();
		}
	});
	/** Advanced button */
	private final JButton advanced = new JButton(new AbstractAction("Advanced") {
		/** Opens more advanced preferences dialog */
		public void actionPerformed(ActionEvent event) {
			try {
				// Commits the buffered choices before opening the preferences, so they see the
				// wizard's values. On failure the wizard stays open.
				adminModel.triggerCommit();
			} catch (Exception ex) {
				new ExceptionDialog(ex);
				return;
			}
			new PreferencesFrame(true);
			// Closes only the wizard; unlike Finish, this does not exit.
			dispose();
		}
	});
	/** Cancel button */
	private final JButton cancel = new JButton(new AbstractAction("Cancel") {
		/** Exit button action */
		public void actionPerformed(ActionEvent event) {
			cancelOrClose();
		}
	});
	/** Finish button */
	private final JButton finish = new JButton(new AbstractAction("Finish") {
		/** Commits the settings and exits */
		public void actionPerformed(ActionEvent event) {
			try {
				adminModel.triggerCommit();
			} catch (Exception ex) {
				new ExceptionDialog(ex);
				return;
			}
			// Exits only after a successful commit.
			System.exit(0);
		}
	});
	
	/*
	 *  Creating a buffered presentation model for the AdminPrefs object. This buffered 
	 *  presentation model does not write directly to the user java.prefs, but buffers all
	 *  change and waits for a call to triggerCommit() before writing the changes to prefs.
	 */
	final PresentationModel<AdminPrefs> adminModel = new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());
	
	/*
	 *  Creating Models for the various buffered values in the AdminPrefs data model object.
	 */
	final ValueModel launchOptionModel = adminModel.getBufferedModel("launchOption");
	final ValueModel dbTypeModel = adminModel.getBufferedModel("databaseType");
	final ValueModel sharedDBPathModel = adminModel.getBufferedModel("customSharedDBPath");
	

	/**
	 * Constructs and shows the setup wizard frame.
	 */
	@SuppressWarnings("serial")
	public SetupWizard() {
		// creates frame itself
		super("Setup wizard");
		
		// configure views 
		setLayout(new BorderLayout(5,5));
		
		// Setting mnemonics for buttons
		next.setMnemonic('n');
		back.setMnemonic('b');
		finish.setMnemonic('f');
		advanced.setMnemonic('a');
		cancel.setMnemonic('c');
		
		// adding panels for individual settings
		currentPanel.add(dbTypePanel(),"1");
		// Card order sets the panel index: 0 database, 1 launch, 2 final. updateButtons treats 2
		// as the last card, so adding a card means changing it there too.
		currentPanel.add(launchSettingPanel(),"2");
		currentPanel.add(lastPanel(),"3");
		
		// creating button panel
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// adding buttons
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(advanced);
		buttons.add(cancel);
		buttons.add(getHelpButton());
		// Enter advances; on the last card Next is hidden and focus moves to Finish.
		getRootPane().setDefaultButton(next);
		// Sets the buttons for panel 0 before pack, so the packed size excludes hidden buttons.
		updateButtons();

		// adding panel of entry tabs and buttons
		add(currentPanel,BorderLayout.CENTER);
		add(buttons,BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);

		addWindowListener(this);
		// Closing the window runs windowClosing, which shows the cancel prompt instead of closing
		// at once.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * The buttons are shown or hidden based on the current panel
	 */
	public void updateButtons() {
		back.setVisible(panel>0);
		next.setVisible(panel<2);
		finish.setVisible(panel==2);
		advanced.setVisible(panel==2);
		if (panel < 2)
			next.requestFocusInWindow();
		else
			finish.requestFocusInWindow();
	}
	
	/**
	 * Creates the first panel in the wizard
	 */
	public JPanel dbTypePanel () {
		// creating internal panel
		JPanel p = new JPanel(new BorderLayout(5,5));

		// Creating label for panel
		JLabel l = new JLabel("Please choose the type and location of the T.O.V.A. database(s). " +
				"Please choose 'Help' if you need help making this choice.");
		
		// setting up a Box for holding the two radio buttons
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		
		String txt; // generic string for setting option descriptions
        //Creating first radio button
		JRadioButton rb;
		txt = "Separate databases for each user stored in their home directories.";
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.PRIVATE, txt));
		rb.setMnemonic('e');

		// creating second
		txt = "Shared database for all users stored in a shared directory.";
		fields.add(rb = BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.SHARED, txt));
		rb.setMnemonic('s');
		
		// Creating panel for shared path
		Box p2 = new LeftBox(BoxLayout.Y_AXIS);
		p2.setBorder(BorderFactory.createEmptyBorder(0,24,0,0));
		fields.add(p2);
		
		// adding shared db path field
		final JTextField sharedDBPath = BasicComponentFactory.createTextField(sharedDBPathModel);
		p2.add(new JLabel("Path:"));
		p2.add(sharedDBPath);
		
		// adding browse button to shared db path selection
		final JButton sharedDBBrowse;
		p2.add(sharedDBBrowse = new JButton(new AbstractAction("Browse...") {
			public void actionPerformed(ActionEvent e) {
				browseForDirectory(sharedDBPathModel);
			}
		}));
		sharedDBBrowse.setMnemonic('B');

		// Listening to the dbTypeModel to update enabled/disabled status of sharedDBPath and its button
		dbTypeModel.addValueChangeListener(new PropertyChangeListener() {
			{ propertyChange(null); }
			public void propertyChange(PropertyChangeEvent e) {
				// Enum constants are singletons, so identity comparison is enough.
				boolean isShared = dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED;
				sharedDBPath.setEnabled(isShared);
				sharedDBBrowse.setEnabled(isShared);
			}
		});
		
		// adding the components to internal panel
		p.add(l,BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);
		
		// return all the preferences fields
		return p;
	}

	
	/**
	 * Selects the parent of the "data" directory through a FileChooser button.
	 * Note that this method shows a file chooser, which blocks until a path or
	 * selection has been made.
	 * @param vm the model to hold file path String
	 */
	private void browseForDirectory(ValueModel vm) {
		// The stored path is meant to end in "data", so the chooser opens in the folder holding
		// it. A path with no parent gives null, and the chooser then opens in its default
		// directory.
		File parentPath = new File(((String)vm.getValue())).getParentFile();
		JFileChooser fc = new JFileChooser(parentPath);
		fc.setDialogTitle("Select the location of the 'data' folder");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setApproveButtonText("Select");
		if (fc.showOpenDialog(thisWindow) == JFileChooser.APPROVE_OPTION) {
			File selection = fc.getSelectedFile();
			String dataDir = selection.getAbsolutePath();
			// Appends "data" unless the chosen folder already has that name. "/srv/tova" becomes
			// "/srv/tova/data"; "/srv/tova/data" stays as is.
			if (!"data".equals(selection.getName()))
				dataDir += File.separator + "data";
			vm.setValue(dataDir);
		}
	}
	
	/**
	 * Creates the second panel in the wizard
	 */
	public JPanel launchSettingPanel () {
		// creating internal panel
		JPanel p = new JPanel(new BorderLayout(5,5));

		// Creating label for panel
		JLabel l = new JLabel("Please choose the default type of session for the T.O.V.A. " + 
				"Please choose 'Help' if you need help making this choice.");
		
		// setting up a Box for holding the two radio buttons
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		
		String txt; // generic string for setting option descriptions
        //Creating first radio button
		JRadioButton rb;
		txt = "Use the External Audio/Visual session to be able to administer sessions without rebooting " +
				"(requires an external monitor, like on a desktop PC).";

		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel, AdminPrefs.LaunchOption.EAV, txt));
		rb.setMnemonic('u');

		// creating second
		txt = "Reboot into the Precision Test Environment (PTE) to use a built in screen, like on a laptop " +
				"(requires your computer to reboot for each session).";
		fields.add(rb = BasicComponentFactory.createRadioButton(launchOptionModel, AdminPrefs.LaunchOption.PTE, txt));
		rb.setMnemonic('r');
		
		// adding the label to North and radio buttons to Center
		p.add(l,BorderLayout.NORTH);
		p.add(fields, BorderLayout.CENTER);
		
		// return all the preferences fields
		return p;
	}

	/**
	 * Creates the final panel in the wizard
	 */
	public JPanel lastPanel () {
		// creating internal panel
		JPanel p = new JPanel(new BorderLayout(5,5));

		// Creating label for panel
		String txt = "<html>Choose 'Finish' to finish setting up the T.O.V.A.<br><br>" + 
		"If you wish to set more options while in administrator mode, please choose the 'Advanced' button.";
		JLabel l = new JLabel(txt);

		// adding the label to North
		p.add(l,BorderLayout.NORTH);

		// return all the preferences fields
		return p;
	}

	private void cancelOrClose() {
		StringBuilder s = new StringBuilder("Warning\n\n");
		s.append("Exiting the T.O.V.A. setup will set all default preferences for the T.O.V.A. which " +
				"may not be the preferences you need. Although you can change all preferences from within " +
				"the T.O.V.A. preferences dialog (assuming you have administrator rights to your computer), " +
				"we suggest that you return to the setup and carefully choose your settings.");
		TButton[] buttons = {new TButton("Return to setup", 'r'), new TButton("Cancel", 'c')};
		char response = TOptionPane.showOptions(this, NarrowOptionMessage.get(s.toString(), 8, 80), "Cancel?", buttons);
		// Any response other than 'r' falls through and exits.
		if (response == 'r')
			return;
		// Discards the buffered choices, so the wizard writes nothing to the preferences.
		adminModel.triggerFlush();
		System.exit(0);
	}

	
	public void windowActivated(WindowEvent event) {
	}
	public void windowClosed(WindowEvent e) {
	}
	public void windowClosing(WindowEvent e) {
		// Closing the window asks the same question as the Cancel button.
		cancelOrClose();
	}
	public void windowDeactivated(WindowEvent e) {
	}
	public void windowDeiconified(WindowEvent e) {
	}
	public void windowIconified(WindowEvent e) {
	}
	public void windowOpened(WindowEvent e) {
	}

	/** Create wizard.  */
	public static void main(String[] args) throws Exception {
		// The constructor shows the frame itself.
		new SetupWizard();
	}
	
}
