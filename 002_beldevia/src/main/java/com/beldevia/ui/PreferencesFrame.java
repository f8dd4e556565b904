/*
 * Builds a modal preferences dialog that edits three preference beans (AdminPrefs, Prefs and
 * SystemPrefs) through JGoodies buffered presentation models. Widgets write into the buffers. Save
 * commits them in a fixed order, and Cancel or closing the window flushes them away. Each of the
 * two tabs pairs a list of pane titles with a CardLayout, and one shared selection listener
 * switches the visible card and the help key. Some panes bypass the buffers and write at once:
 * custom field editing goes to CustomFields, and the table column panes call the Prefs setters.
 * The subject number is written to the database only on Save. For a non-admin user, widgets backed
 * by admin settings are disabled and carry an explanatory label.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.AdminPrefs.AutomaticUpdate;
import com.beldevia.data.AdminPrefs.DatabaseType;
import com.beldevia.data.AdminPrefs.UpdateBranch;
import com.beldevia.data.Columns;
import com.beldevia.data.Columns.ColumnSpec;
import com.beldevia.data.Columns.CustomColumn;
import com.beldevia.data.Columns.SessionColumns;
import com.beldevia.data.Columns.SessionSubjectColumn;
import com.beldevia.data.Columns.SubjectColumns;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.db.CustomFields;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBD.ExceptionHandler;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDCommands.DeviceVersion;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.util.LoggerSettings;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField.AbstractFormatter;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PreferencesFrame extends TDialog {
	private static final Logger logger = Logger.getLogger(PreferencesFrame.class);
	
	/**
	 * Buffered wrapper around the AdminPrefs singleton; it is committed or flushed only when
	 * adminUser is true, so a non-admin's edits here never reach the bean.
	 */
	private final PresentationModel<AdminPrefs> adminModel;
	private final PresentationModel<Prefs> prefsModel;
	private final PresentationModel<SystemPrefs> systemModel;
	/**
	 * dbTypeModel is the one buffered databaseType model read by both the Database pane and the
	 * subject number pane. currentSubjectNumber stays null unless the subject number pane is
	 * built, which does not happen in setup mode; Save then skips the database write.
	 */
	private ValueModel dbTypeModel, currentSubjectNumber;

	private final JTabbedPane tabs = new JTabbedPane();
	
	/**
	 * One listener shared by both tabs' pane lists; the tab change listener also calls it with a
	 * null event, so it must never use its argument. It sets the help key to caption plus pane
	 * key, for example "Main_SESSION_TABLE", and shows the card for the pane.
	 */
	private final ListSelectionListener lsl =new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
        	PrefsTab pt = (PrefsTab) tabs.getSelectedComponent();
        	// The tab constructors select index 0 before their tab is added to tabs, so this can
        	// fire while no tab is selected yet.
        	if (pt == null){
        		return;
        	}
        	
        	helpButton.setKey(pt.getCaption() + "_" + pt.getPaneKey());
        	
			// Card names are the pane titles given to createPane, so getPaneTitle must return
			// exactly the string used when the card was added.
			pt.cl.show(pt.cardPanel, pt.getPaneTitle());
		}
	};
	
    /**
     * Main tab panes. The list index is used directly as an index into values(), so this
     * declaration order must match the order of the createPane calls in MainPrefsTab. toString
     * gives the card and list title, and name() gives the help key suffix.
     */
    protected enum PrefsPanes{
    	CUSTOM_SESSION_FIELDS ("Custom session fields"),
    	CUSTOM_SUBJECT_FIELDS ("Custom subject fields"),
    	READ_ONLY ("Legacy fields"),
    	PHI_PREF ("Protected health information"),
    	SESSION_LAUNCH ("Session launch"),
    	SESSION_TABLE ("Session table"),
    	SUBJECT_NUM ("Subject numbers"),
    	SUBJECT_TABLE ("Subject table"),
    	;

		private final String title;
		PrefsPanes(String text) {this.title = text;}
		@Override public String toString() {return title;}
    }
	
    /**
     * Advanced tab panes, indexed the same way. SYNC has a slot here, but its pane is only
     * inserted once a sync device answers; getSelectedIndex skips over it until then.
     */
    protected enum AdvPanes{
    	DB					("Database"),
    	LOGGING				("Logging options"),
    	PASSWORD			("Password"),
    	STIMULI_SETTINGS	("Stimuli settings"),
    	SYNC				("Sync interface"),
    	UPDATES				("Updates"),
    	OTHER				("Other"),
    	;

		private final String title;
		AdvPanes(String text) {this.title = text;}
		@Override public String toString() {return title;}
    }
    
	/**
	 * Shown in place of the panes that setup mode does not offer.
	 */
	private static final String FILLER_LABEL =
	"These settings are unavailable in 'T.O.V.A. Admin Settings'";
	/**
	 * Both HTML notices reach the screen only through addRestrictedMessage, and so only for
	 * non-admin users.
	 */
	private static final String RESTRICTED_TO_ADMIN =
		"<html><b>These settings can only be changed from 'T.O.V.A.  Admin Settings'." +
		"<br>" +
		"Press 'F1' or click 'Help' for more information.</b>";
	private static final String SOME_RESTRICTED_TO_ADMIN =
		"<html><b>Some of these settings can only be changed from 'T.O.V.A.  Admin Settings'." +
		"<br>" +
		"Press 'F1' or click 'Help' for more information.</b>";

	/**
	 * Opens the ordinary preferences dialog, with every pane built.
	 */
	public PreferencesFrame() {
		this(false);
	}
	
	/**
	 * Read once per dialog. It drives widget enabling, whether adminModel is committed on Save and
	 * whether it is flushed on Cancel.
	 */
	private final boolean adminUser;
	
	/**
	 * A field initializer, so it exists before the constructor body builds the tabs. lsl replaces
	 * its key whenever the pane or tab changes.
	 */
	private final HelpButton helpButton = getHelpButton();
	
	/**
	 * Constructor taking setupMode as an argument.
	 * @param setupMode if true, the dialog opens as 'T.O.V.A. Admin Settings' and panes not available there show a filler label.
	 */
	public PreferencesFrame(boolean setupMode) {
		super(null, setupMode ? "T.O.V.A. Admin Settings" : "Preferences", setupMode);
		
		// Closing the window behaves like Cancel: the buffered edits are discarded. Because
		// DO_NOTHING_ON_CLOSE is set below, this dispose is the only way the close button shuts
		// the dialog.
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				prefsCanceled();
				dispose();
			}
		});

		setLayout(new BorderLayout());

		adminUser = AdminPrefs.getPrefs().isAdmin();
		
		if (! adminUser) {
			logger.info("Limited user. Admin preferences will be unavailable.");
		}

		if (setupMode && adminUser) {
			AdminPrefs admin = AdminPrefs.getPrefs();

			admin.setDatabaseType(admin.getDatabaseType());
			admin.setCustomSharedDBPath(admin.getCustomSharedDBPath());

			Prefs p = Prefs.getPrefs();
			
			p.setCustomPrivateDBPath(p.getCustomPrivateDBPath());
		}
		
		// Each presentation model wraps its singleton. Every getBufferedModel call below holds its
		// edit until triggerCommit writes it to the bean or triggerFlush drops it.
		adminModel = new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());
		prefsModel = new PresentationModel<Prefs>(Prefs.getPrefs());
		systemModel = new PresentationModel<SystemPrefs>(SystemPrefs.get());

		// Must be created before the tabs are built, because both MainPrefsTab and
		// AdvancedPrefsTab read it while building their panes.
		dbTypeModel = adminModel.getBufferedModel("databaseType");
		
		// Main is tab 0 and Advanced is tab 1; the mnemonic indexes depend on this order.
		tabs.addTab("Main", new MainPrefsTab(setupMode));
		tabs.setMnemonicAt(0, KeyEvent.VK_M);
		tabs.addTab("Advanced", new AdvancedPrefsTab());
		tabs.setMnemonicAt(1, KeyEvent.VK_V);
		
		// After a tab switch, lsl is rerun to update the help key and card for the new tab. The
		// new tab's list then takes focus so the arrow keys move between its panes.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				lsl.valueChanged(null);	// to make help button work
				((PrefsTab)tabs.getSelectedComponent()).list.requestFocusInWindow();
			}
		});
				
		add(tabs, BorderLayout.CENTER);
		add(createButtonsPanel(setupMode), BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(null);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setVisible(true);
		
        // Deferred until pending events are processed, so that focus is requested after the window
        // has been shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	((PrefsTab)tabs.getSelectedComponent()).list.requestFocusInWindow();
        	 }
        });
	}

	/**
	 * Stores n as next_subject in tovaschema using a plain JDBC statement on the current DB
	 * session's connection. Failures are logged and shown but not rethrown, so Save still goes on
	 * to commit the other models. Errors while closing the statement are ignored.
	 */
	@Transactional
	private void setCurrentSubjectNumber(int n) {
		Statement st = null;
		try {
			st = DB.getCurrentSession().connection().createStatement();
			st.executeUpdate("update tovaschema set next_subject = " + n);
		} catch (Exception e) {
			logger.error("Could not save the current subject number", e);
			new ErrorDialog(e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Save commits adminModel first, and only for admins. If that throws, the error is shown and
	 * the method returns with the dialog still open and nothing else saved. Next come the subject
	 * number, prefsModel, systemModel, a SystemPrefs flush, dispose, and, outside setup mode, a
	 * logging reinit.
	 */
	private Component createButtonsPanel(final boolean setupMode) {
		JPanel p = new JPanel();
		
		JButton saveBtn;
		p.add(saveBtn = new JButton(new AbstractAction("Save"){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (adminUser) {
					try {
						adminModel.triggerCommit();
					} catch (Exception ex) {
						new ErrorDialog(ex);
						return;
					}
				}

				// The value is null when the integer field has been cleared, and then no database
				// write happens.
				if (currentSubjectNumber != null && currentSubjectNumber.getValue() != null) {
					setCurrentSubjectNumber((Integer)currentSubjectNumber.getValue());
				}
				
				prefsModel.triggerCommit();
				systemModel.triggerCommit();
				
				// Runs after the systemModel commit, so the flushed SystemPrefs hold the values
				// just committed.
				SystemPrefs.get().flush();
				
				dispose();
				
				if (setupMode) {
					return;
				}
				
				// Applies the logging options just committed from the Logging pane. Setup mode
				// returns before this.
				LoggerSettings.initLogging();
			}
		}));
		saveBtn.setMnemonic(KeyEvent.VK_S);
		
		JButton b;
		p.add(b = new JButton(new AbstractAction("Cancel") {
			@Override public void actionPerformed(ActionEvent e) {
				prefsCanceled();
				dispose();
			}
		}));
		b.setMnemonic(KeyEvent.VK_C);
		
		p.add(helpButton);
		
		// Enter anywhere in the dialog triggers Save.
		getRootPane().setDefaultButton(saveBtn);
		
		return p;
	}
	
	/**
	 * Disables the widget for non-admins and returns it unchanged, so a constructor call can be
	 * wrapped inline. A later listener may set the enabled state again; the Database pane does,
	 * and it repeats the adminUser check for that reason.
	 */
	private <T extends JComponent> T restrictAccess(T widget) {
		widget.setEnabled(adminUser);
		
		return widget;
	}
	
	private void addRestrictedMessage(Container panel) {
		addRestrictedMessage(panel, RESTRICTED_TO_ADMIN);
	}
	
	/**
	 * For admins this adds nothing. Otherwise it adds the notice and then a 10-pixel vertical gap.
	 */
	private void addRestrictedMessage(Container panel, String text) {
		if (!adminUser) {
			panel.add(new JLabel(text));
			panel.add(Box.createVerticalStrut(10));
		}
	}
	
	private class MainPrefsTab extends PrefsTab {
		@Override
		protected String getCaption() {
			return "Main";
		}
		@Override
		protected char getMnemonic() {
			return 'm';
		}
		
		private final boolean isSetupMode;
		
		/**
		 * No selection maps to the first pane. Otherwise the list index selects the enum constant;
		 * for example, index 5 gives SESSION_TABLE and its title "Session table".
		 */
		@Override
		protected String getPaneTitle() {
			int i = list.getSelectedIndex();
			if (i < 0) {
				i = 0;
			}
			return PrefsPanes.values()[i].toString();
		}
		@Override
		protected String getPaneKey() {
			int i = list.getSelectedIndex();
			if (i < 0) {
				i = 0;
			}
			return PrefsPanes.values()[i].name();
		}
		 
		/**
		 * -1 makes PrefsTab.createPane append the title at the end of the list.
		 */
		private void createPane(Component p, PrefsPanes tab) {
			createPane(p, tab.toString(), -1);
		}

		/**
		 * In setup mode only the PHI and Session launch panes are real and every other pane is a
		 * filler label. The call order must follow PrefsPanes, because titles are looked up by
		 * list index.
		 */
		private MainPrefsTab(boolean setupMode) {
			isSetupMode = setupMode;
			// panes are displayed in 'value' order
			createPane(isSetupMode ? fillerPane() :	makeCustomFieldsPanel("SessionFieldDef"), PrefsPanes.CUSTOM_SESSION_FIELDS);
			createPane(isSetupMode ? fillerPane() : makeCustomFieldsPanel("SubjectFieldDef"), PrefsPanes.CUSTOM_SUBJECT_FIELDS);
			createPane(isSetupMode ? fillerPane() :	makeReadOnlyFieldsPanel(), PrefsPanes.READ_ONLY);
			createPane(createPHITab(), PrefsPanes.PHI_PREF);
			createPane(createLaunchOptionsPanel(systemModel), PrefsPanes.SESSION_LAUNCH);
			createPane(isSetupMode ? fillerPane() :	new SessionTablePanel(), PrefsPanes.SESSION_TABLE);
			createPane(isSetupMode ? fillerPane() :	createSubjectNumberTab(), PrefsPanes.SUBJECT_NUM);
			createPane(isSetupMode ? fillerPane() :	new SubjectTablePanel(), PrefsPanes.SUBJECT_TABLE);
			
			list.requestFocusInWindow();
			// Selecting index 0 here fires lsl. At this point the tab is not yet in tabs, which is
			// why lsl checks for a null selected tab.
			list.setSelectedIndex(0);
		}

		/**
		 * Mixes an admin-only setting (hideSubjects on AdminPrefs, disabled for non-admins) with a
		 * per-user one (noShowAllDB on Prefs, always editable), hence the "some settings" notice.
		 */
		private Component createPHITab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);
			
			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN);
			
			ValueModel hideSubjects = adminModel.getBufferedModel("hideSubjects");
			
			p.add(restrictAccess(BasicComponentFactory.createCheckBox(hideSubjects, 
	                "Hide Protected Health Information")));
			
			ValueModel showAll = prefsModel.getBufferedModel("noShowAllDB");
			
			p.add(BasicComponentFactory.createCheckBox(showAll, 
                    "Display no subjects or sessions on startup and blank search"));
			
			return p;
		}
		
		/**
		 * Hands four buffered SystemPrefs models to LaunchSettingsPanel; they are committed with
		 * systemModel on Save.
		 */
		public Component createLaunchOptionsPanel(final PresentationModel<SystemPrefs> systemModel) {
			return new LaunchSettingsPanel("Launch T.O.V.A. sessions using (by default):", 
					systemModel.getBufferedModel("launchOption"), 
					systemModel.getBufferedModel("bootMethod"),
					systemModel.getBufferedModel("rebootLater"),
					systemModel.getBufferedModel("quiet")
					);
		}
		
		/**
		 * Reads the single next_subject value. The cast assumes the query returns an Integer.
		 */
		@Transactional
		private Integer getCurrentSubjectNumber() {
			return (Integer) DB.getCurrentSession().createSQLQuery("select next_subject from tovaschema").uniqueResult();
		}

		/**
		 * With a shared database the number is admin-only; with a private one anyone may edit it.
		 * isShared is read from the buffered database type once, when the pane is built, so
		 * switching the radio buttons later does not change this pane.
		 */
		private Component createSubjectNumberTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			boolean isShared = (DatabaseType) dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED; 
			
			if (isShared) {
				addRestrictedMessage(p);
			}
			
			p.add(new JLabel("Current subject number:"));
			
			// A standalone ValueHolder, not bound to any bean. Only Save writes it out, through
			// setCurrentSubjectNumber.
			currentSubjectNumber = new ValueHolder(getCurrentSubjectNumber());
			
			JTextField t = BasicComponentFactory.createIntegerField(currentSubjectNumber);
			
			if (isShared) {
				p.add(restrictAccess(t));
			} else {
				p.add(t);
			}
			
			return p;
		}

	}
	
	/**
	 * Base for both tabs: the pane title list on the west and the CardLayout panel in the centre.
	 * lsl reads cl and cardPanel directly, and subclasses add panes only after this constructor
	 * has run.
	 */
	protected abstract class PrefsTab extends JPanel {
		protected final DefaultListModel paneModel = new DefaultListModel();
		protected JList list = new JList(paneModel);
		protected final CardLayout cl = new CardLayout();
		protected final JPanel cardPanel = new JPanel(cl);
		
		abstract protected String getCaption();
		abstract protected char getMnemonic();
		abstract protected String getPaneTitle();
		abstract protected String getPaneKey();

		/**
		 * Each pane sits at NORTH of its own BorderLayout panel, so it keeps its preferred height
		 * at the top of the card. tabIndex -1 appends the title; any other value inserts it at
		 * that list position, as the sync pane does at SYNC's ordinal 4.
		 */
		protected void createPane(Component p, String title, int tabIndex) {
			JPanel panel = new JPanel(new BorderLayout());
			
			panel.add(p, BorderLayout.NORTH);
			
			cardPanel.add(panel, title);
			if (tabIndex > -1) {
				paneModel.insertElementAt(title, tabIndex);
			} else {
				paneModel.addElement(title);
			}
			panel.setBorder(BorderFactory.createTitledBorder(title));
		}
		
		protected Component fillerPane() {
			JPanel p = new JPanel();
			
			p.add(new JLabel(FILLER_LABEL));
			
			return p;
		}

		protected PrefsTab() {
			super(new BorderLayout());
			
			add(cardPanel, BorderLayout.CENTER);

			JScrollPane sp = new JScrollPane(list);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			add(sp, BorderLayout.WEST);
			
			list.setCellRenderer(new PanelListCellRenderer());
			
			// The list is still empty here, so this selection has no effect; the subclass
			// constructors select 0 again once their panes exist.
			list.setSelectedIndex(0);
			list.addListSelectionListener(lsl);
		}
	}
	
	private class AdvancedPrefsTab extends PrefsTab{
		@Override
		protected String getCaption() {
			return "Advanced";
		}
		
		@Override
		protected char getMnemonic() {
			return 'v';
		}

		/**
		 * Converts a list index to an AdvPanes ordinal. Without the sync pane the list holds DB,
		 * Logging, Password, Stimuli, Updates and Other, so list index 4 is at or above SYNC's
		 * ordinal 4 and becomes 5 (UPDATES). Once the sync pane is present, index 4 is SYNC
		 * itself.
		 */
		protected int getSelectedIndex(){
	        int i = list.getSelectedIndex();
	        if (i < 0 ) {
	        	i = 0;
	        }
	        if (!hasSyncInterface && i >= AdvPanes.SYNC.ordinal()){
	        	i++;
	        }
	        return i;
		}

		@Override
		protected String getPaneTitle() {
	        return AdvPanes.values()[getSelectedIndex()].toString();
		}

		@Override
		protected String getPaneKey() {
	        return AdvPanes.values()[getSelectedIndex()].name();
		}

		/**
		 * Set only on the event thread, when the sync pane is inserted; getSelectedIndex reads it
		 * to realign indexes.
		 */
		private boolean hasSyncInterface = false;
		/**
		 * Kept as fields because actions created later (the password buttons and the Ctrl+B branch
		 * chooser) read them.
		 */
		private ValueModel passwordModel, branchValueModel;
		
		private void createPane(Component p, AdvPanes pane) {
			createPane(p, pane.toString(), -1);
		}

		/**
		 * The call order follows AdvPanes, leaving out SYNC, which the device query below may
		 * insert.
		 */
		private AdvancedPrefsTab() {
			// panes are displayed in 'value' order
			createPane(createDBTab(), AdvPanes.DB);
			createPane(createLoggingTab(), AdvPanes.LOGGING);
			createPane(createPasswordTab(), AdvPanes.PASSWORD);
			createPane(createStimuliSettings(), AdvPanes.STIMULI_SETTINGS);
			createPane(createUpdateTab(), AdvPanes.UPDATES);
			createPane(createOtherTab(), AdvPanes.OTHER);
			
			// Queues a version query to the USB device with exceptions ignored, so no device
			// simply means no sync pane. For each entry whose device type is "sync", the pane
			// insertion and a repack are posted to the event thread, because Swing components must
			// be changed there.
			USBD.queue(USBD.IGNORE_EXCEPTIONS, new USBDCommand() {
				public void run(USBD device) throws USBDException, IOException {
					for (DeviceVersion version : USBDCommands.versions.run(device)) {
						if (version.deviceType.equals("sync")) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									hasSyncInterface = true;
									createPane(createSyncTab(), AdvPanes.SYNC.toString(), AdvPanes.SYNC.ordinal());
									pack();
								}
							});
						}
					}
				}
			});
			
			list.requestFocusInWindow();
			list.setSelectedIndex(0);
		}
		
		/**
		 * The two radio buttons share dbTypeModel. The private path is a per-user Prefs setting;
		 * the shared path and its Browse button are AdminPrefs settings and admin-only.
		 */
		private Component createDBTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN);
			
			p.add(restrictAccess(BasicComponentFactory.createRadioButton
					(dbTypeModel, AdminPrefs.DatabaseType.PRIVATE, "Separate")));
			
			Box p2 = new LeftBox(BoxLayout.Y_AXIS);
			p2.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
			p.add(p2);
			
			final ValueModel privateDBPathModel = prefsModel.getBufferedModel("customPrivateDBPath");
			final JTextField privateDBPath = BasicComponentFactory.createTextField(privateDBPathModel);
			p2.add(new JLabel("Path:"));
			p2.add(privateDBPath);
			JButton privateDBBrowse = new JButton(new AbstractAction("Browse...") {
				@Override
				public void actionPerformed(ActionEvent e) {
					browseForDirectory(privateDBPathModel);
				}
			});
			p2.add(privateDBBrowse);
			privateDBBrowse.setMnemonic(KeyEvent.VK_B);

			p.add(Box.createVerticalStrut(10));
			
			p.add(restrictAccess((BasicComponentFactory.createRadioButton
					(dbTypeModel, AdminPrefs.DatabaseType.SHARED, "Shared"))));
			
			p2 = new LeftBox(BoxLayout.Y_AXIS);
			p2.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
			p.add(p2);

			final ValueModel sharedDBPathModel = adminModel.getBufferedModel("customSharedDBPath");
			final JTextField sharedDBPath = restrictAccess(BasicComponentFactory.createTextField(sharedDBPathModel));
			p2.add(new JLabel("Path:"));
			p2.add(sharedDBPath);
			final JButton sharedDBBrowse = restrictAccess(new JButton(new AbstractAction("Browse...") {
				@Override
				public void actionPerformed(ActionEvent e) {
					browseForDirectory(sharedDBPathModel);
				}
			}));
			p2.add(sharedDBBrowse);
			sharedDBBrowse.setMnemonic(KeyEvent.VK_B);
			
			// The instance initializer calls propertyChange(null) once, so the enabled states are
			// correct before any change event. After that they are recomputed on every change.
			// This overrides restrictAccess, so the shared controls repeat the adminUser check.
			dbTypeModel.addValueChangeListener(new PropertyChangeListener() {
				{
					propertyChange(null);
				}
				public void propertyChange(PropertyChangeEvent e) {
					boolean isShared = (DatabaseType) dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED;
					
					sharedDBPath.setEnabled(isShared && adminUser);
					sharedDBBrowse.setEnabled(isShared && adminUser);
					
					privateDBPath.setEnabled(!isShared);
					privateDBBrowse.setEnabled(!isShared);
				}
			});
			
			return p;
		}

		/**
		 * The chooser opens in the parent of the current path, and the stored result always ends
		 * in a folder named "data". For example, choosing /srv/app stores /srv/app/data, while
		 * choosing /srv/app/data stores that path unchanged. Cancelling leaves the model as it
		 * was.
		 */
		private void browseForDirectory(ValueModel vm) {
			File parentPath = new File((String) vm.getValue()).getParentFile();
			
			JFileChooser fc = new JFileChooser(parentPath);
			fc.setDialogTitle("Select the location of the 'data' folder");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setApproveButtonText("Select");
			
			if (fc.showOpenDialog(thisWindow) == JFileChooser.APPROVE_OPTION) {
				File selection = fc.getSelectedFile(); 

				String dataDir = selection.getAbsolutePath();
				
				if (!"data".equals(selection.getName())) {
					dataDir += File.separator + "data";
				}
				vm.setValue(dataDir);
			}
		}
		
		/**
		 * Every control here is bound to prefsModel. The three threshold values are committed on
		 * Save and then applied by LoggerSettings.initLogging.
		 */
		private Component createLoggingTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);
			
			JLabel bigLabel = new JLabel(
					"<html>The T.O.V.A. can log important information such as warnings" +
					" or errors. This information can be used for technical support, but no" +
					" information will ever be sent without your permission."
			);
			// Gives the wrapping HTML label a fixed preferred height of 80 pixels.
			bigLabel.setPreferredSize(new Dimension(0, 80));
			p.add(bigLabel);
			
			final ValueModel logToFileModel = prefsModel.getBufferedModel("logToFile");
			final ValueModel logFileModel = prefsModel.getBufferedModel("logFile");
			final JTextField logFile = BasicComponentFactory.createTextField(logFileModel);
			
			// The initializer runs propertyChange once so the path field starts enabled or
			// disabled to match the checkbox. The cast assumes the buffered logToFile value is a
			// Boolean.
			logToFileModel.addValueChangeListener(new PropertyChangeListener() {
				{
					propertyChange(null);
				}
				public void propertyChange(PropertyChangeEvent e) {
					logFile.setEnabled((Boolean)logToFileModel.getValue());
				}
			});
			
			p.add(BasicComponentFactory.createCheckBox(prefsModel.getBufferedModel("logToStdOut"), "Log to console"));
			
			p.add(BasicComponentFactory.createCheckBox(logToFileModel, "Log to file:"));					
			p.add(logFile);
			
			JButton b;
			
			p.add(b = new JButton(new AbstractAction("Browse...") {
				public void actionPerformed(ActionEvent e) {
					// SAVE mode lets the user name a file that does not exist yet. getFile returns
					// null on cancel, and the path is then left as it was.
					FileDialog fileDialog = new FileDialog(PreferencesFrame.this, "Select", FileDialog.SAVE);
					fileDialog.setVisible(true);
					String name = fileDialog.getFile();
					if (name == null) {
						return;
					}
					
					logFileModel.setValue(new File(fileDialog.getDirectory(), name).getAbsolutePath());
				}
			})); b.setMnemonic(KeyEvent.VK_B);
			
			p.add(Box.createVerticalStrut(15));

			// labels and combos are parallel arrays indexed with the same i; categories supplies
			// only the count. The combos store log4j level names as strings in the threshold
			// properties.
			String[] categories = {"General", "Hardware", "Database"};
			String[] thresholds = {
				Level.DEBUG.toString(), Level.INFO.toString(), Level.WARN.toString(),
				Level.ERROR.toString(), Level.FATAL.toString()
			};
			JComboBox[] combos = {
				BasicComponentFactory.createComboBox(new SelectionInList(thresholds, 
						prefsModel.getBufferedModel("threshold"))),
				BasicComponentFactory.createComboBox(new SelectionInList(thresholds,
						prefsModel.getBufferedModel("usbdThreshold"))),
				BasicComponentFactory.createComboBox(new SelectionInList(thresholds,
						prefsModel.getBufferedModel("dbThreshold"))),
			};
			
			JLabel[] labels = {
					new JLabel("General log level"),
					new JLabel("Hardware log level"),
					new JLabel("Database log level")
			};
			
			for (int i = 0; i < categories.length; i++) {
				p.add(labels[i]);
				p.add(combos[i]);
				p.add(Box.createVerticalStrut(5));
			}

			return p;
		}

		/**
		 * Rebuilds the panel from scratch each time the password state changes. Non-admins get
		 * only the notice. All changes go to the buffered password model, so nothing reaches
		 * AdminPrefs before Save. It repacks the dialog because the number of buttons can change.
		 */
		private void updatePasswordPanel(final Container panel) {
			panel.removeAll();
			
			if (! adminUser) {
				addRestrictedMessage(panel);
				
				return;
			}
			
			final JButton changeBtn = new JButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// A null result from getPassword means the dialog was dismissed and the
					// password stays as it was. Either way the panel is rebuilt.
					PasswordEntryDialog passDialog = new PasswordEntryDialog(PreferencesFrame.this, passwordModel);	
					String newPass = passDialog.getPassword();
					if (newPass != null) {
						passwordModel.setValue(newPass);
					}
					updatePasswordPanel(panel);
				}
			});
			
			changeBtn.setMnemonic(KeyEvent.VK_P);
			panel.add(changeBtn);
			
			// An empty buffered value is treated as no password: the button reads "Set
			// password..." and there is no Remove button.
			if (passwordModel.getValue().equals("")) {
				changeBtn.setText("Set password...");
			} else {
				changeBtn.setText("Change password...");
				JButton b;
				panel.add(b = new JButton(new AbstractAction("Remove password") {
					public void actionPerformed(ActionEvent e) {
						passwordModel.setValue("");
						updatePasswordPanel(panel);
					}
				}));
				b.setMnemonic(KeyEvent.VK_R);
			}
			pack();
			panel.repaint();
		}
		/**
		 * passwordModel must be assigned before updatePasswordPanel runs, because that method
		 * reads it.
		 */
		private Component createPasswordTab() {
			Container p = new LeftBox(BoxLayout.Y_AXIS);
			
			passwordModel = adminModel.getBufferedModel("password");
			
			updatePasswordPanel(p);
			
			return p;
		}
		
		/**
		 * Two groups of integer fields bound to systemModel. The "(1 - 10)" and "(10-300%)" labels
		 * are plain text, and no range check happens in this method.
		 */
		private Component createStimuliSettings() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);
			
			LabelledPanel lp = new LabelledPanel();
			lp.setBorder(BorderFactory.createTitledBorder("PTE"));
			p.add(lp);
						
			Box p2 = Box.createHorizontalBox();
			ValueModel valueModel = systemModel.getBufferedModel("PTEVolume");
			JTextField field = BasicComponentFactory.createIntegerField(valueModel);
			field.setColumns(10);
			p2.add(field);
			p2.add(Box.createRigidArea(new Dimension(5, 5)));
			
			p2.add(new JLabel("(1 - 10)"));
			
			lp.add("Audio volume: ", p2);
			
			p2 = Box.createHorizontalBox();
			valueModel = systemModel.getBufferedModel("PTEStimuliWidth");
			field = BasicComponentFactory.createIntegerField(valueModel);
			field.setColumns(10);
			p2.add(field);
			p2.add(Box.createRigidArea(new Dimension(2, 2)));
			p2.add(new JLabel("%  (10-300%)"));
			lp.add("Stimuli width: ", p2);
			
			p2 = Box.createHorizontalBox();
			valueModel = systemModel.getBufferedModel("PTEStimuliHeight");
			field = BasicComponentFactory.createIntegerField(valueModel);
			field.setColumns(10);
			p2.add(field);
			p2.add(Box.createRigidArea(new Dimension(2, 2)));
			
			p2.add(new JLabel("%  (10-300%)"));
			
			lp.add("Stimuli height: ", p2);
			
			lp = new LabelledPanel();
			lp.setBorder(BorderFactory.createTitledBorder("EAV"));
			p.add(lp);
			
			p2 = Box.createHorizontalBox();
			final ValueModel volumeValueModel = systemModel.getBufferedModel("USBDVolume");
			field = BasicComponentFactory.createIntegerField(volumeValueModel);
			field.setColumns(10);
			p2.add(field);
			p2.add(Box.createRigidArea(new Dimension(5, 5)));
			
			p2.add(new JLabel("(1 - 10)"));
			JButton b;
			
			p2.add(b = new JButton(new AbstractAction("Preview") {
				public void actionPerformed(ActionEvent e) {
					// Runs on the device queue; failures are reported through the ErrorDialog
					// handler with the given message. The sequence enables video and audio, sets
					// the screen type and the volume, then plays the target tone, silence, the
					// non-target tone and silence, separated by USBD.delay(1000), before switching
					// audio and video off.
					USBD.queue(ErrorDialog.usbdHandler("Stimuli preview failed."), new USBDCommand() {
						public void run(USBD device) throws USBDException, IOException {
							USBDCommands.video_on.run(device);							
							USBDCommands.amux_on.run(device);
							USBDScreenTypes.TVF_SCREEN_TYPE.run(device);
							// Uses the buffered, uncommitted volume, so the user hears the level
							// before saving. The cast assumes the field holds an Integer.
							USBDCommands.setAudioVolume((Integer)volumeValueModel.getValue()).run(device);
							USBD.delay(1000);
							USBDCommands.toneTarget.run(device);
							USBD.delay(1000);
							USBDCommands.toneOff.run(device);
							USBD.delay(1000);
							USBDCommands.toneNonTarget.run(device);
							USBD.delay(1000);
							USBDCommands.toneOff.run(device);
							USBDCommands.amux_off.run(device);
							USBDCommands.video_off.run(device);
						}
					});
				}
			}));
			b.setMnemonic(KeyEvent.VK_P);
			
			lp.add("Audio Volume: ", p2);
			
			p2 = Box.createHorizontalBox();
			final ValueModel horizontalValueModel = systemModel.getBufferedModel("USBDStimuliWidth");
			field = BasicComponentFactory.createIntegerField(horizontalValueModel);
			field.setColumns(10);
			p2.add(field);
			p2.add(Box.createRigidArea(new Dimension(2, 2)));
			
			p2.add(new JLabel("%  (10-300%)"));
			lp.add("Stimuli width: ", p2);		
			
			p2 = Box.createHorizontalBox();

			final ValueModel verticalValueModel = systemModel.getBufferedModel("USBDStimuliHeight");
			field = BasicComponentFactory.createIntegerField(verticalValueModel);
			field.setColumns(10);
			p2.add(field);
			p2.add(Box.createRigidArea(new Dimension(2, 2)));
			
			p2.add(new JLabel("%  (10-300%)"));
			
			p2.add(Box.createRigidArea(new Dimension(2, 2)));			
			p2.add(b = new JButton(new AbstractAction("Preview") {
				public void actionPerformed(ActionEvent e) {
					previewVisualStimulus(horizontalValueModel, verticalValueModel);
				}
			}));
			b.setMnemonic(KeyEvent.VK_R);			
			lp.add("Stimuli height: ", p2);		
			
			return p;
		}
		
		/**
		 * Shows a wait window while the device displays a target scaled by the buffered width and
		 * height. The preview ends on the Cancel button, on any key pressed while that button has
		 * focus, after the 10-second timer or on a lost connection. Every path disposes the window
		 * and queues off.
		 */
		private void previewVisualStimulus(ValueModel h, ValueModel v) {
			final TFrame waitFrame = new TFrame();
			waitFrame.setLayout(new BorderLayout());
			
			waitFrame.add(new JLabel("Your screen should be displaying a visual target stimulus."), BorderLayout.CENTER);
			final USBDCommand off = new USBDCommand() {
				// Each preview gets its own flag, so video_off runs only once even when several
				// end paths queue the same command.
				private boolean done;
				public void run(USBD device) throws USBDException, IOException {
					if (! done) {
						USBDCommands.video_off.run(device);
					}
					done = true;
				}
			};
			
			JButton cancelButton;
			
			waitFrame.add(cancelButton = new JButton(new AbstractAction("Cancel test") {
				public void actionPerformed(ActionEvent e) {
					logger.debug("Cancel button canceled test.");
					waitFrame.dispose();
					USBD.queue(USBD.IGNORE_EXCEPTIONS, off);
				}
			}), BorderLayout.SOUTH);
			
			cancelButton.setMnemonic(KeyEvent.VK_T);
			cancelButton.addKeyListener(new KeyListener() {
				public void keyPressed(java.awt.event.KeyEvent evt) {
					logger.debug("Key press canceled test.");
					waitFrame.dispose();
					USBD.queue(USBD.IGNORE_EXCEPTIONS, off);
				}
				public void keyReleased(java.awt.event.KeyEvent evt) {}
				public void keyTyped(java.awt.event.KeyEvent evt) {}
			});
			waitFrame.pack();		
			waitFrame.setLocationRelativeTo(null);
			waitFrame.setVisible(true);
			logger.info("Previewing visual stimulus");
			
			// A one-shot 10000 ms timer, so the preview stops after ten seconds if nothing else
			// has ended it.
			final Timer t = new Timer(10000, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					waitFrame.dispose();
					USBD.queue(USBD.IGNORE_EXCEPTIONS, off);
				}
			});
			t.setRepeats(false);
			t.start();
			
			// On a lost connection the timer is restarted with zero delay, so it fires at once to
			// close the window and queue off. The error is then shown.
			ExceptionHandler handler = new ExceptionHandler() {
				public void lostConnection(Exception cause) {
					t.setInitialDelay(0);
					t.restart();
					new ErrorDialog(cause);
				}
			};
			
			// The scaling factors are the buffered percentages, for example 150 and 100, passed to
			// the device as given.
			USBD.queue(handler, USBDCommands.video_on, 
					USBDCommands.setScalingFactors((Integer)h.getValue(), (Integer)v.getValue()), 
					USBDScreenTypes.TVT_SCREEN_TYPE);
		}
		
		/**
		 * The three radio buttons share the automaticUpdate model and are admin-only. Ctrl+B,
		 * bound while the dialog's window has focus, opens a message box with a branch combo. That
		 * combo is bound straight to the buffered updateBranch model, so the pick is kept in the
		 * buffer and committed only on Save.
		 */
		private Component createUpdateTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);
			
			addRestrictedMessage(p);
			
			final ValueModel valueModel = adminModel.getBufferedModel("automaticUpdate");
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(valueModel, AutomaticUpdate.Download, "Download automatically")));
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(valueModel, AutomaticUpdate.CheckOnly, "Check, but notify only")));
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(valueModel, AutomaticUpdate.NoCheck, "Do not check automatically")));
			
			branchValueModel = adminModel.getBufferedModel("updateBranch");
			
			KeyStroke branchStroke = KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK);
			
			InputMap imap = p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap amap = p.getActionMap();
			
			imap.put(branchStroke, "branch");
			amap.put("branch", new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					JPanel p = new JPanel();
					
					p.add(Box.createRigidArea(new Dimension(5, 5)));
					p.add(new JLabel("Update branch"));
					
					UpdateBranch[] branches = UpdateBranch.values();
					
					p.add(restrictAccess(BasicComponentFactory.createComboBox(new SelectionInList(branches, branchValueModel))));
					
					JOptionPane.showMessageDialog(PreferencesFrame.this, p);
				}
			});
			
			return p;
		}
		/**
		 * Mixes admin-only settings (autoTestTime and, on Windows only, the activation port) with
		 * SystemPrefs settings that anyone may edit. The labelled group p2 is added last, so it
		 * appears below the checkboxes.
		 */
		private Component createOtherTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN);
			
			ValueModel valueModel = adminModel.getBufferedModel("autoTestTime");
			p.add(restrictAccess(BasicComponentFactory.createCheckBox(valueModel,
	                "Automatic test date/time")));

			valueModel = systemModel.getBufferedModel("warmupSeconds");
			LabelledPanel p2 = new LabelledPanel();
			p2.add("Monitor warm-up time (in seconds)", BasicComponentFactory.createIntegerField(valueModel));
			
			valueModel = systemModel.getBufferedModel("instructionsScreen");
			GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			
			// The range shown comes from the number of screens present; with two screens the label
			// reads "(0 - 1)". The stored value is not checked against it.
			p2.add("Display instructions on which screen (0 - " + (screens.length-1) + ")?",
					BasicComponentFactory.createIntegerField(valueModel));
			
			valueModel = systemModel.getBufferedModel("offlineOrdering");
			p.add(BasicComponentFactory.createCheckBox(valueModel,
	                "Default to offline ordering"));
			
			ValueModel adobePrintingModel = systemModel.getBufferedModel("PDFReaderPrinting");
			p.add(BasicComponentFactory.createCheckBox(adobePrintingModel,
			                "Use PDF reader for printing"));
			
			if (Platform.isWindows()) {
				valueModel = adminModel.getBufferedModel("TOPASPort");
				
				JTextField portField = BasicComponentFactory.createIntegerField(valueModel);
				portField.setColumns(10);
				p2.add("T.O.V.A. PTE Activation service port", restrictAccess(portField));
			}
			
			p.add(p2);
			
			return p;
		}

		/**
		 * Both fields are bound to the same syncVdac model: the first shows the raw integer and
		 * the second shows volts. Editing either updates the other.
		 */
		private Component createSyncTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			p.add(new JLabel("These settings control the outputs of the T.O.V.A. Synchronization Interface."));
			p.add(new JLabel("For more information, please see the T.O.V.A. Synchronization Interface manual."));
			p.add(Box.createVerticalStrut(10));
			
			final ValueModel valueModel = systemModel.getBufferedModel("syncVdac");
			Container p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			p2.add(new JLabel("Vout setting: "));
			
			JComponent c;
			
			p2.add(c = BasicComponentFactory.createIntegerField(valueModel));
			c.setPreferredSize(new Dimension(40, c.getPreferredSize().height));
			p2.add(new JLabel(" = "));
			// Converts between volts and the stored integer at 50 steps per volt. For example,
			// "2.5" gives round(125.0) = 125, and 125 displays as 125 / 50.0 = "2.5". Text that is
			// not a number raises ParseException, so the field rejects it.
			p2.add(c = BasicComponentFactory.createFormattedTextField(valueModel, new AbstractFormatter() {
				@Override
				public Object stringToValue(String text) throws ParseException {
					try {
						return new Integer(Math.round(Float.parseFloat(text)*50));
					} catch (NumberFormatException e) {
						throw new ParseException(text, 0);
					}
				}
				
				@Override
				public String valueToString(Object value) throws ParseException {
					if (value == null) {
						return null;
					}
					return Double.toString(((Integer)value).intValue()/50.0);
				}
			}));
			c.setPreferredSize(new Dimension(40, c.getPreferredSize().height));
			p2.add(new JLabel("V"));
			p.add(p2);
			
			p.add(Box.createVerticalStrut(10));

			final ValueModel v2 = systemModel.getBufferedModel("syncAnalog");
			// Both radio buttons bind the single syncAnalog model, storing FALSE for digital and
			// TRUE for analog.
			p.add(BasicComponentFactory.createRadioButton(v2, Boolean.FALSE,
					"Digital output: Vout sets the digital \"high\" level of the four output bits."));
			p.add(BasicComponentFactory.createRadioButton(v2, Boolean.TRUE,
					"Analog output: Vout sets the maximum value of the Vout line, which is then scaled by the output bits."));
			c = new JLabel("This changes Vout into a single \"analog\" channel with all four bits represented as a voltage, from 0 to Vout.");
			c.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
			p.add(c);
			
			return p;
		}
	}
	
	/**
	 * entity selects which CustomFields property the table shows, and any other value throws. The
	 * table follows that property through an observing PropertyAdapter. The add, edit and remove
	 * actions call CustomFields directly, so those changes take effect at once and are not undone
	 * by Cancel.
	 */
	private Component makeCustomFieldsPanel(final String entity) {
		JPanel p = new JPanel(new BorderLayout());

		String fieldProperty;
		if (entity == "SubjectFieldDef") {
			fieldProperty = "subjectFields";
		} else if (entity == "SessionFieldDef") {
			fieldProperty = "sessionFields";
		} else {
			throw new IllegalArgumentException("Unrecognized custom field type " + entity);
		}
		
		ValueModel customFields = new PropertyAdapter(CustomFields.getFields(), fieldProperty, true);
		final TypedListModel<FieldDef> listModel = new TypedIndirectListModel<FieldDef>(customFields);
		
		final CustomTableModel<FieldDef> model = new CustomTableModel<FieldDef>(
				listModel,
				new ValueHolder(Columns.FieldDefColumns.values()));
		
		final JTable customTable = new JTable(model, model.getColumnModel());
		final Selection<FieldDef> selection = new SelectionHolder<FieldDef>(customTable.getSelectionModel(), customTable.getRowSorter(), listModel);		

		// Selects the first row only when one exists, so Edit and Remove start with a target.
		if (customTable.getRowCount() > 0) {
			customTable.setRowSelectionInterval(0, 0);
		}
		
		p.add(new JScrollPane(customTable), BorderLayout.CENTER);
		
        // A null name means the dialog was cancelled. A name that is empty after trimming is
        // ignored, so no blank field is created.
        AbstractAction addAction = new AbstractAction("Add") {
			public void actionPerformed(ActionEvent e) {
				CustomFieldDialog dialog = new CustomFieldDialog(PreferencesFrame.this, "Add Custom Field", "", true);
				
				String name = dialog.getName();
				if (name == null) {
					return;
				}
				
				name = name.trim();
				if (name.length() > 0) {
					boolean personal = dialog.isPersonal();
					
					CustomFields.getFields().addField(entity, name, personal);
				}
			}};
            
		addAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
			
		// The old name is passed to changeField so CustomFields can find the field being renamed.
		// Cancel and blank names are handled as in Add.
		final SingleSelectionAction<FieldDef> editAction = new SingleSelectionAction<FieldDef>("Edit", selection) {
			@Override
			protected void perform(FieldDef selection) {
				String oldName = selection.getName();
				CustomFieldDialog dialog = new CustomFieldDialog(PreferencesFrame.this, "Edit Custom Field", oldName, selection.isPersonal());
				String name = dialog.getName();
				if (name == null) {
					return;
				}
				
				name = name.trim();
				if (name.length() > 0) {
					boolean personal = dialog.isPersonal();
					
					CustomFields.getFields().changeField(entity, oldName, name, personal);
				}
			}
		};
		editAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);

		// A double click on a row runs the same edit action.
		customTable.addMouseListener(new DoubleClickAdapter(editAction));

		// Removes every selected field by name, one call per field.
		MultiSelectionAction<FieldDef> removeAction = new MultiSelectionAction<FieldDef>("Remove",
				selection) {
			@Override
			protected void perform(List<FieldDef> selections) {
				for (FieldDef field : selections) {
					CustomFields.getFields().removeField(entity, field.getName());
				}
			}
		};
		removeAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);

		addDeleteHandler(customTable, removeAction);

		JPanel buttons = new JPanel();
		buttons.add(new JButton(addAction));
		buttons.add(new JButton(editAction));
		buttons.add(new JButton(removeAction));

		p.add(buttons, BorderLayout.SOUTH);

		return p;
	}

	/**
	 * The binding goes in the component's default (when focused) input map, so the keys act only
	 * while the table has focus.
	 */
	private static void addDeleteHandler(JComponent component, Action action) {
		// Both Backspace and Delete trigger the action.
		final Object name = "delete";
		
		InputMap map = component.getInputMap();
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), name);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), name);
		
		component.getActionMap().put(name, action);
	}
	
	/**
	 * One checkbox for the built-in number field of each entity, plus one per custom field. The
	 * initial ticks come from the committed Prefs sets, while toggles go into the buffered models
	 * and are saved only on Save.
	 */
	private Component makeReadOnlyFieldsPanel() {
		JPanel p = new JPanel();
		
		Box b = Box.createVerticalBox();
		b.setBorder(new TitledBorder("Subject fields"));
		
		ValueModel model = prefsModel.getBufferedModel("readOnlySubjectFields");
		Set<String> readOnly = Prefs.getPrefs().getReadOnlySubjectFields();

		JCheckBox check = new JCheckBox(new ReadOnlyAction("Subject number", model));
		check.setSelected(readOnly.contains("Subject number"));
		b.add(check);

		for (FieldDef f : CustomFields.getFields().getSubjectFields()) {
			check = new JCheckBox(new ReadOnlyAction(f.getName(), model));
			check.setSelected(readOnly.contains(f.getName()));
			b.add(check);
		}
		
		p.add(b);
		
		b = Box.createVerticalBox();
		b.setBorder(new TitledBorder("Session fields"));
		
		model = prefsModel.getBufferedModel("readOnlySessionFields");
		readOnly = Prefs.getPrefs().getReadOnlySessionFields();

		check = new JCheckBox(new ReadOnlyAction("Session number", model));
		check.setSelected(readOnly.contains("Session number"));
		b.add(check);

		for (FieldDef f : CustomFields.getFields().getSessionFields()) {
			check = new JCheckBox(new ReadOnlyAction(f.getName(), model));
			check.setSelected(readOnly.contains(f.getName()));
			b.add(check);
		}
		
		p.add(b);
		
		return p;
	}

	/**
	 * The checkbox's action command defaults to the action name, so the label doubles as the field
	 * name. Each toggle adds that name to, or removes it from, the model's set and then writes the
	 * set back.
	 */
	private class ReadOnlyAction extends AbstractAction {
		private final ValueModel model;
		
		public ReadOnlyAction(String label, ValueModel model) {
			super(label);
			this.model = model;
		}
		
		public void actionPerformed(ActionEvent ae) {
			String name = ae.getActionCommand();
			@SuppressWarnings("unchecked")
			Set<String> fields = (Set<String>) model.getValue();
			
			JCheckBox check = (JCheckBox) ae.getSource();
			if (check.isSelected()) {
				fields.add(name);
			} else {
				fields.remove(name);
			}
			
			model.setValue(fields);
		}
	}
	
	/**
	 * Built-in subject columns come first, then one CustomColumn per custom subject field, in
	 * CustomFields order.
	 */
	private static List<ColumnSpec> getSubjectColumns() {
		List<ColumnSpec> columns = new ArrayList<ColumnSpec>();

		for (ColumnSpec c : SubjectColumns.values()) {
			columns.add(c);
		}
		
		for (FieldDef def : CustomFields.getFields().getSubjectFields()) {
			columns.add(new CustomColumn<SubjectInfo>(SubjectInfo.class, def));
		}

		return columns;
	}
	
	/**
	 * Discards the buffered edits only. Custom field changes and table column changes were already
	 * written directly and stay. adminModel is flushed only for admins, matching Save.
	 */
	private void prefsCanceled() {
		if (adminUser) {
			adminModel.triggerFlush();
		}
		prefsModel.triggerFlush();
		systemModel.triggerFlush();
	}
	
	/**
	 * A single label is reused for every cell and restyled on each call. The focused cell takes
	 * the look and feel's focus border, and the others a 1-pixel empty border that keeps them the
	 * same size.
	 */
	private class PanelListCellRenderer extends JLabel implements ListCellRenderer {
		private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		
        public PanelListCellRenderer() {
            setOpaque(true);
            setBorder(noFocusBorder);
        }
        
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) 
        {
            setText(value.toString());
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
            return this;
        }
    }

	/**
	 * The used list holds the columns shown, in display order; the remaining list holds the
	 * available ones. Every add, remove or move writes the whole used list straight to Prefs
	 * through setPrefs, bypassing the buffers. The panel also rebuilds itself when CustomFields
	 * changes.
	 */
	private abstract class TablePrefsPanel extends JPanel implements PropertyChangeListener {
	
		private final DefaultListModel remainingModel = new DefaultListModel();
		private final DefaultListModel usedModel = new DefaultListModel();
		
		protected abstract ColumnSpec[] getPrefs();
		
		protected abstract void setPrefs(ColumnSpec[] columns);
		
		protected abstract void fillModel(DefaultListModel m);
		
		public TablePrefsPanel() {
			
			populateSessionTableModels();
					
			final JList remainingList = new JList(remainingModel);
			final JList usedList = new JList(usedModel);
			
			final JButton
			add = new JButton(new AbstractAction("< Add") {
				public void actionPerformed(ActionEvent e) {
					ColumnSpec c = (ColumnSpec) remainingList.getSelectedValue();
					if (c == null) {
						return;
					}
					
					remainingModel.removeElement(c);
					usedModel.addElement(c);
					
					usedList.setSelectedValue(c, true);
					
					saveSessionTablePrefs();
				}
			});
			add.setMnemonic(KeyEvent.VK_A);
			
			final JButton
			remove = new JButton(new AbstractAction("Remove >") {
				public void actionPerformed(ActionEvent e) {
					ColumnSpec c = (ColumnSpec) usedList.getSelectedValue();
					if (c == null) {
						return;
					}
					
					usedModel.removeElement(c);
					remainingModel.addElement(c);
					
					remainingList.setSelectedValue(c, true);
					saveSessionTablePrefs();
				}
			});
			remove.setMnemonic(KeyEvent.VK_R);
			// With one used column the Remove button stays disabled, so at least one column is
			// always left. The action itself returns early when nothing is selected.
			remove.setEnabled(usedModel.size() > 1);
			
			final JButton
			up = new JButton(new AbstractAction("Move up") {
				public void actionPerformed(ActionEvent e) {
					int i = usedList.getSelectedIndex();
					// The first row cannot move up, and with no selection nothing happens.
					if (i < 0 || i == 0) {
						return;
					}
					
					Object o = usedModel.elementAt(i);
					
					usedModel.set(i, usedModel.elementAt(i - 1));
					usedModel.set(i-1, o);
					
					usedList.setSelectedIndex(i-1);
					saveSessionTablePrefs();
				}
			});
			up.setMnemonic(KeyEvent.VK_U);
			
			final JButton
			down = new JButton(new AbstractAction("Move down") {
				public void actionPerformed(ActionEvent e) {
					int i = usedList.getSelectedIndex();
					// The last row cannot move down.
					if (i < 0 || i == usedModel.getSize() - 1) {
						return;
					}
					
					Object o = usedModel.elementAt(i);
					
					usedModel.set(i, usedModel.elementAt(i+1));
					usedModel.set(i+1, o);
					
					usedList.setSelectedIndex(i+1);
					saveSessionTablePrefs();
				}
			});
			down.setMnemonic(KeyEvent.VK_D);
			
			remainingList.addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							add.setEnabled(! remainingList.isSelectionEmpty());
						}
					});
				
				usedList.addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							boolean hasSelection = ! usedList.isSelectionEmpty();

							remove.setEnabled(hasSelection && usedList.getModel().getSize() > 1);
							up.setEnabled(hasSelection);
							down.setEnabled(hasSelection);
						}
					});
				
				Box buttons = Box.createVerticalBox();
				buttons.add(add);
				buttons.add(remove);
				buttons.add(up);
				buttons.add(down);
				
				setLayout(new BorderLayout());
				
				JPanel p = new JPanel();
				p.add(new JScrollPane(usedList));
				p.add(buttons);
				p.add(new JScrollPane(remainingList));
				
				add(p, BorderLayout.CENTER);
				
				// Reads the committed hideSubjects value when the panel is built, not the buffered
				// checkbox.
				if (AdminPrefs.getPrefs().getHideSubjects()) {
					JLabel l = new JLabel("<html>" +
							"Some fields are hidden because Protected Health information is being hidden. " +
							"Please see the the \"Protected Health Information\" preference in the Admin section of the Preferences.");
					l.setPreferredSize(new Dimension(0, 80));
					add(l, BorderLayout.SOUTH);
				}
				
				CustomFields.getFields().addPropertyChangeListener(this);
			}

			/**
			 * Copies the used list, in order, into a ColumnSpec array and hands it to the
			 * subclass's setPrefs.
			 */
			private void saveSessionTablePrefs() {
				Object[] used = usedModel.toArray();
				
				ColumnSpec[] columns = new ColumnSpec[used.length];
				
				for (int i = 0; i < used.length; i++) {
					columns[i] = (ColumnSpec) used[i];
				}
				
				setPrefs(columns);
			}
			
			/**
			 * Fills remaining with every available column, then moves each saved column that is
			 * still available into used, in saved order. Saved columns no longer available are
			 * dropped. For example, saved [A, X, B] with available [A, B, C] gives used [A, B] and
			 * remaining [C]. Matching relies on ColumnSpec equality.
			 */
			private void populateSessionTableModels() {
				remainingModel.clear();
				
				fillModel(remainingModel);
				
				usedModel.clear();
				for (ColumnSpec c : getPrefs()) {
					if (remainingModel.removeElement(c)) {
						usedModel.addElement(c);
					}
				}
			}
			
			/**
			 * After any CustomFields change, the lists are rebuilt and saved at once, so a deleted
			 * custom field also leaves the stored column preferences.
			 */
			public void propertyChange(PropertyChangeEvent evt) {
				populateSessionTableModels();
				saveSessionTablePrefs();
			}
		}
		
	private class SessionTablePanel extends TablePrefsPanel {
		@Override
		protected ColumnSpec[] getPrefs() {
			return Prefs.getPrefs().getSessionColumns();
		}

		@Override
		protected void setPrefs(ColumnSpec[] columns) {
			Prefs.getPrefs().setSessionColumns(columns);
		}

		@Override
		protected void fillModel(DefaultListModel m) {
			for (ColumnSpec c : getSubjectColumns()) {
				m.addElement(new SessionSubjectColumn(c));
			}
			
			for (ColumnSpec c : SessionColumns.values()) {
				m.addElement(c);
			}
			
			for (FieldDef def : CustomFields.getFields().getSessionFields()) {
				m.addElement(new CustomColumn<SessionInfo>(SessionInfo.class, def));
			}
		}
	}

	private class SubjectTablePanel extends TablePrefsPanel {
		@Override
		protected ColumnSpec[] getPrefs() {
			return Prefs.getPrefs().getSubjectColumns();
		}

		@Override
		protected void setPrefs(ColumnSpec[] columns) {
			Prefs.getPrefs().setSubjectColumns(columns);
		}

		@Override
		protected void fillModel(DefaultListModel m) {
			for (ColumnSpec c : getSubjectColumns()) {
				m.addElement(c);
			}
		}
	}
}
