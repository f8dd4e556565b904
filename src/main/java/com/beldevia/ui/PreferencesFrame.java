/*
 * Builds and runs a settings dialog with two tabs, Main and Advanced. In each tab a list of pane
 * titles on the left drives a CardLayout on the right. Most widgets are bound to JGoodies buffered
 * models of three presentation models (admin, user and system preferences), so edits wait in
 * buffers until Save commits them, while Cancel or closing the window flushes them. Save works on
 * a new thread: if the database path changed it may copy the old directory, reconnect and delete
 * the old copy, then it commits on the event thread. Admin-only widgets are disabled for
 * non-admins, who on Windows other than XP may launch a separate setup process while a static
 * modal notice blocks the application.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Columns;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.db.CustomFields;
import com.beldevia.db.DB;
import com.beldevia.db.HibernateQueryListModel;
import com.beldevia.db.Transactional;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.util.FileUtility;
import com.beldevia.util.LoggerSettings;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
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
import javax.swing.ListSelectionModel;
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

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Dialog box to set user, admin and system preferences.
 *
 */
public class PreferencesFrame extends TDialog {

	private static final Logger logger = Logger.getLogger(PreferencesFrame.class);

	/**
	 * Wrappers around the preference beans. A buffered model from one of them collects edits until
	 * triggerCommit copies them into the bean, and triggerFlush discards them. Panes, Save and
	 * Cancel all go through these three fields.
	 */
	private final PresentationModel<AdminPrefs> adminModel;
	private final PresentationModel<Prefs> prefsModel;
	private final PresentationModel<SystemPrefs> systemModel;

	/**
	 * Column choosers for the session and subject tables. They stay null in setup mode, where
	 * filler panes take their place, which is why Save only calls them outside setup mode.
	 */
	private SessionTablePanel seTP = null;
	private SubjectTablePanel suTP = null;
	/**
	 * Buffered 'databaseType' of the admin prefs. Several places compare it by identity with
	 * DatabaseType.SHARED to choose between the shared and separate paths. Listeners on it keep
	 * the enabled states and the visible backup row in step with the radio buttons.
	 */
	private ValueModel dbTypeModel;
	/**
	 * Unbuffered holder of the next subject number, seeded when the subject number pane is built.
	 * It stays null in setup mode, and a null here makes Save skip the database write.
	 */
	private ValueModel currentSubjectNumber;
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Shared by both tabs' lists and by the tab change listener, which passes null. It looks up
	 * the selected tab, sets the help key to caption plus underscore plus pane key, and shows the
	 * card named by the selected pane title. Example: Advanced tab with row 0 selected gives help
	 * key 'Advanced_DB' and shows the card 'Database'.
	 */
	private final ListSelectionListener lsl = new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			PrefsTab pt = (PrefsTab) tabs.getSelectedComponent();
			// No tab is selected while MainPrefsTab is still being built and none has been added
			// yet, so selection events fired then end here.
			if (pt == null)
				return;
			setHelpKey(pt.getCaption() + "_" + pt.getPaneKey());
			pt.cl.show(pt.cardPanel, pt.getPaneTitle());
		}
	};

	/**
	 * True for the admin settings variant. It swaps several panes for filler text, skips the
	 * database disconnect and reconnect on Save, and skips the logging and status refresh after
	 * Save.
	 */
	private final boolean isSetupMode;
	/**
	 * Path of the database in use when the dialog opened, chosen by the stored type. Save compares
	 * the new path against it, copies from it, and reconnects to it when the new location cannot
	 * be opened.
	 */
	private final String previousDBPath;
	/**
	 * Buffered per-user and shared database paths. Save reads the one that matches the buffered
	 * database type.
	 */
	private final ValueModel separateDBPathModel, sharedDBPathModel;

	/**
	 * One static modal notice for every instance, built when the class loads. Because it is
	 * APPLICATION_MODAL, waitForAdminSettings blocks in setVisible(true) until stopWaitingForAdmin
	 * hides it from the admin-settings worker thread.
	 */
	private final static TDialog d = new TDialog(SubjectsFrame.getMainWindow(), "Waiting for T.O.V.A. Admin Settings",
			Dialog.ModalityType.APPLICATION_MODAL) {
		{
			setLayout(new BorderLayout());
			JLabel l = new JLabel("<html>Please save or cancel changes in 'T.O.V.A. Admin Settings'<br> before continuing with the T.O.V.A....");
			l.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			add(l, BorderLayout.CENTER);
			pack();
			setLocationRelativeTo(null);
			// Hidden rather than disposed on close, so the same static instance can be shown again
			// by a later request.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
		}
	};

	/**
	 * Shown in setup mode in place of panes that need the normal Preferences dialog of the running
	 * application.
	 */
	private static final String FILLER_LABEL = "These settings are unavailable in 'T.O.V.A. Admin Settings' and must be accessed from "
			+ "'Preferences' running the T.O.V.A. application.";
	/**
	 * Message pairs used by addRestrictedMessage for non-admins. The _CHANGE wording is chosen on
	 * Windows other than XP, the same condition under which the 'Change Admin settings' button is
	 * added.
	 */
	private static final String RESTRICTED_TO_ADMIN = "<html><b>These settings can only be changed from 'T.O.V.A. Admin Settings'.<br>"
			+ "Press 'F1' or click 'Help' for more information.</b>";
	private static final String SOME_RESTRICTED_TO_ADMIN = "<html><b>Some of these settings can only be changed from 'T.O.V.A. Admin Settings'.<br>"
			+ "Press 'F1' or click 'Help' for more information.</b>";
	private static final String RESTRICTED_TO_ADMIN_CHANGE = "<html><b>These settings require administrator privileges--click 'Change Admin settings'.</b>";
	private static final String SOME_RESTRICTED_TO_ADMIN_CHANGE = "<html><b>Changing some of these settings " + "requires administrator privileges--click 'Change Admin settings'.<b>";

	// ----------
	// load/store preferences
	// ----------

	private final boolean adminUser;

	/**
	 * Re-reads settings that another process may have written. It syncs both java.util.prefs roots
	 * with their backing store, then reloads the system prefs file. Each step reports its own
	 * failure in an error dialog, and a failed sync does not stop the reload. The admin-settings
	 * worker calls this after the external tool finishes.
	 */
	public static void reloadPrefs() {
		try {
			Preferences.userRoot().sync();
			Preferences.systemRoot().sync();
		} catch (BackingStoreException e) {
			new ErrorDialog(e);
		}
		try {
			SystemPrefs.reloadPrefs();
		} catch (FileNotFoundException e) {
			new ErrorDialog(e, "Couldn't find system prefs file; ");
		} catch (IOException e) {
			new ErrorDialog(e, "Couldn't read system prefs file");
		}
	}

	/**
	 * Stop waiting for admin settings to update
	 */
	public static void stopWaitingForAdmin() {
		// Hiding the modal notice releases whichever thread is blocked in waitForAdminSettings.
		d.setVisible(false);
	}

	/**
	 * Waits for admin settings to update
	 */
	private void waitForAdminSettings() {
		// Blocks the caller, here the event thread inside the admin button handler, until the
		// notice is hidden. A modal dialog runs its own event loop, so the application keeps
		// repainting in the meantime.
		d.setVisible(true);
	}

	// ----------
	// main preferences dialog
	// ----------

	/**
	 * Shared action that opens the Preferences dialog.
	 */
	private static SingletonFrame preferencesAction = new SingletonFrame("Preferences", PreferencesFrame.class);

	/**
	 * Return the action that opens the Preferences dialog
	 */
	public static SingletonFrame getAction() {
		return preferencesAction;
	}

	/**
	 * Normal Preferences dialog with no pane preselected.
	 */
	public PreferencesFrame() {
		this(false, null);
	}

	/**
	 * With setupMode true this builds the admin settings variant titled 'T.O.V.A. Admin Settings'.
	 */
	public PreferencesFrame(boolean setupMode) {
		this(setupMode, null);
	}

	/**
	 * Most recently constructed instance. selectAPane uses it as its target, and both file
	 * choosers use it as their parent.
	 */
	private static PreferencesFrame thisWindow = null;

	/**
	 * Builds every pane, lays out the tabs and buttons, and shows the dialog. selectedPane may be
	 * null or a display title from PrefsPanes or AdvPanes; it is applied after the dialog appears.
	 */
	public PreferencesFrame(boolean setupMode, final String selectedPane) {
		super(null, setupMode ? "T.O.V.A. Admin Settings" : "Preferences", setupMode);
		isSetupMode = setupMode;

		// --------------
		// Frame setup
		// --------------
		addWindowListener(new WindowAdapter() {
			// Closing from the title bar counts as Cancel, so buffers are flushed before
			// disposing. This listener is the only close handling because the default close
			// operation is DO_NOTHING_ON_CLOSE.
			@Override
			public void windowClosing(WindowEvent e) {
				prefsCanceled();
				dispose();
			}
		});

		thisWindow = this;
		setLayout(new BorderLayout());

		// --------------
		// Background work
		// --------------
		AdminPrefs admin = AdminPrefs.getPrefs();
		Prefs prefs = Prefs.getPrefs();

		// Decided once per dialog. restrictAccess and addRestrictedMessage read it while the panes
		// are built, and Save and Cancel only touch the admin buffers when it is true.
		adminUser = admin.isAdmin();
		if (!adminUser)
			logger.info("Limited user. Admin preferences will be unavailable.");

		// Only for an admin in setup mode: the database type and both database paths are passed
		// back through their own setters unchanged, before the presentation models below read
		// them.
		if (isSetupMode && adminUser) {
			admin.setDatabaseType(admin.getDatabaseType());
			admin.setSharedDBPath(admin.getSharedDBPath());
			prefs.setSeparateDBPath(prefs.getSeparateDBPath());
		}

		// These buffered models are taken before any pane is built because the panes, the Save
		// thread and the backup and database listeners all share them.
		adminModel = new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());
		prefsModel = new PresentationModel<Prefs>(Prefs.getPrefs());
		systemModel = new PresentationModel<SystemPrefs>(SystemPrefs.get());

		dbTypeModel = adminModel.getBufferedModel("databaseType");
		separateDBPathModel = prefsModel.getBufferedModel("separateDBPath");
		sharedDBPathModel = adminModel.getBufferedModel("sharedDBPath");
		// Both backup models bind a property named 'backupPath', one on the user prefs bean and
		// one on the admin prefs bean.
		separateBackupPathModel = prefsModel.getBufferedModel("backupPath");
		sharedBackupPathModel = adminModel.getBufferedModel("backupPath");

		// Read from a buffer that has not been edited yet, so it reflects the stored type.
		// Example: stored SHARED makes the admin shared path the previous path; anything else
		// selects the user's separate path.
		final boolean isShared = dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED;
		previousDBPath = isShared ? admin.getSharedDBPath() : prefs.getSeparateDBPath();

		// --------------
		// Tabs
		// --------------
		tabs.addTab("Main", mainPrefs = new MainPrefsTab());
		tabs.setMnemonicAt(0, 'M');
		tabs.addTab("Advanced", advancedPrefs = new AdvancedPrefsTab());
		tabs.setMnemonicAt(1, 'V');
		// Switching tabs reruns the pane listener so the help key and card follow the new tab. It
		// also gives the new tab's list keyboard focus.
		tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				lsl.valueChanged(null);
				((PrefsTab) tabs.getSelectedComponent()).list.requestFocusInWindow();
			}
		});
		add(tabs, BorderLayout.CENTER);

		add(createButtonsPanel(), BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setVisible(true);

		// Deferred to the event queue so focus and selection land after the dialog is showing.
		// With no selectedPane, only the current tab's list gets focus.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (selectedPane == null) {
					((PrefsTab) tabs.getSelectedComponent()).list.requestFocusInWindow();
					return;
				}
				selectAPane(selectedPane);
			}
		});
	}

	/**
	 * Looks up the pane by display title, first in PrefsPanes (Main, tab 0) and then in AdvPanes
	 * (Advanced, tab 1), switches to that tab and selects the matching row. Nothing happens before
	 * any instance exists or when the title matches neither enum. An AdvPanes title with no row,
	 * such as 'Sync interface' before a device reports, switches tabs but selects nothing.
	 */
	public static void selectAPane(String selectedPane) {
		if (thisWindow == null)
			return;
		for (int i = 0; i < PrefsPanes.values().length; i++) {
			PrefsPanes p = PrefsPanes.values()[i];
			String s = p.title;
			if (p.title.equals(selectedPane)) {
				// Changing the tab fires the tab change listener before the row is selected below.
				thisWindow.tabs.setSelectedIndex(0);
				JList<String> list = thisWindow.mainPrefs.getList();
				list.requestFocusInWindow();
				thisWindow.findPane(s, list);
				return;
			}
		}
		for (int i = 0; i < AdvPanes.values().length; i++) {
			AdvPanes p = AdvPanes.values()[i];
			String s = p.title;
			if (p.title.equals(selectedPane)) {
				thisWindow.tabs.setSelectedIndex(1);
				JList<String> list = thisWindow.advancedPrefs.getList();
				thisWindow.findPane(s, list);
				return;
			}
		}
	}

	/**
	 * Linear search by row text. The selection stays as it was when no row equals s. Selecting a
	 * row fires lsl, which shows the card.
	 */
	private void findPane(String s, JList<String> list) {
		for (int j = 0; j < list.getModel().getSize(); j++) {
			if (list.getModel().getElementAt(j).equals(s)) {
				list.setSelectedIndex(j);
				list.requestFocusInWindow();
				return;
			}
		}
	}

	/**
	 * Writes the next subject number used by the database; a failure is logged and shown.
	 */
	@Transactional
	// changes to preferences affect the database
	private void setCurrentSubjectNumber(int n) {
		// Runs an update of next_subject on a Statement from DB.getCurrentSession().connection().
		// The statement has no where clause, so every row of tovaschema gets n.
		Statement st = null;
		try {
			st = DB.getCurrentSession().connection().createStatement();
			st.executeUpdate("update tovaschema set next_subject = " + n);
		} catch (Exception e) {
			logger.error("Could not save the current subject number", e);
			new ErrorDialog(e);
		} finally {
			// Closing in finally releases the statement whether or not the update threw. Any error
			// from close itself is ignored.
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Builds Save, Cancel, the optional 'Change Admin settings' button and Help. Save becomes the
	 * root pane's default button, so Enter triggers it.
	 */
	private Component createButtonsPanel() {
		JPanel p = new JPanel();
		JButton saveBtn;
		p.add(saveBtn = new JButton(new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				// The path change can block on copying and reconnecting, so it runs on a new
				// thread. The commit of the buffers is handed back to the event thread at the end.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The buffered type picks which buffered path is the destination. srcFile
						// is the path that was in use when the dialog opened.
						final boolean isShared = dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED;
						File srcFile = new File(previousDBPath), destFile;

						String destPath = (String) (isShared ? sharedDBPathModel : separateDBPathModel).getValue();
						destFile = new File(destPath);
						boolean moveDB = false;
						boolean readyToInit = true;

						// All path handling runs only when the absolute paths differ. Otherwise
						// Save goes straight to committing the buffers.
						if (!srcFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
							// An existing destination must be a directory. An existing plain file
							// aborts Save and leaves the dialog open with its edits intact.
							if (destFile.exists()) {
								if (!destFile.isDirectory()) {
									TOptionPane.showMessageDialog("The path chosen, '" + destFile + "', was not a directory.", "Invalid"
											+ " Database Path");
									return;
								}
							} else {
								// For a destination that does not exist, the user chooses. 'y'
								// copies the current database there, 'n' goes on without copying,
								// and any other answer, including the default 'c', aborts Save.
								char ret = TOptionPane.showOptionDialog("There does not seem to be a T.O.V.A. database at '" + destPath
										+ "'. Should we move the database " + "at '" + previousDBPath + "' to this new location?",
										"No database found", new TButton[] { new TButton("Yes", 'y'), new TButton("No", 'n'),
												new TButton("Cancel", 'c') }, 'c');
								switch (ret) {
								case 'y':
									moveDB = true;
									break;
								case 'n':
									moveDB = false;
									break;
								default:
									return;
								}
							}

							// set up wait window
							OpenDBProgressDialog waitWin = new OpenDBProgressDialog(PreferencesFrame.this);
							waitWin.setDialogToBlock();
							waitWin.activate();

							// Outside setup mode the running application holds the database open,
							// so it is shut down before any files are copied. The query list model
							// is stopped before the shutdown and restarted after it.
							if (!isSetupMode) {
								// close the database
								waitWin.setNote("Disconnecting...");
								try {
									HibernateQueryListModel.stop();
									// Derby signals a successful system-wide shutdown by throwing
									// an SQLException, so that catch is treated as success. Any
									// other exception shows an error and exits the process.
									DriverManager.getConnection("jdbc:derby:;shutdown=true");
								} catch (SQLException e1) {
									logger.warn("shut down Derby database driver");
									// assume that we successfully shut down
									// the current database
								} catch (Exception e1) {
									new ErrorDialog(waitWin, e1, "Failed to shut down the database before changing path.", true);
									System.exit(1);
								}
								HibernateQueryListModel.restart();
							}

							// our current database is shut down, and there's a
							// new path in some kind of valid state
							if (moveDB) {
								// A failed copy clears readyToInit, so the new path is not opened
								// and the source directory is kept.
								try {
									waitWin.setNote("Copying database...");
									FileUtils.copyDirectory(srcFile, destFile);
								} catch (Exception e1) {
									new ErrorDialog(waitWin, e1, "Could not copy database from '" + previousDBPath + "' to '" + destPath
											+ "'.", true);
									readyToInit = false;
								}
							}
							// Outside setup mode, DB.init on the new path is tried only if the
							// copy did not fail. If either step fails, DB.init on the previous
							// path is tried with true as its last argument. The process exits if
							// that also fails; otherwise Save stops without committing any buffer.
							if (!isSetupMode) {
								if (readyToInit && !DB.init(waitWin, destPath, false)) {
									readyToInit = false;
								}
								if (!readyToInit) {
									if (!DB.init(waitWin, previousDBPath, true)) {
										System.exit(1);
									}
									return;
								}
							}
							// The original copy is deleted only after the copy succeeded and, outside
							// setup mode, the new location opened.
							if (moveDB && readyToInit) {
								try {
									waitWin.setNote("Deleting original database copy...");
									FileUtils.deleteDirectory(srcFile);
								} catch (Exception e1) {
									new ErrorDialog(waitWin, e1, "Could not delete database at '" + previousDBPath + "'.", true);
								}
							}
							// Reached only after the path work finished without aborting.
							waitWin.done();
						}
						// Runs on the event thread, either after the path work or straight away
						// when the path is unchanged.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {

								// Outside setup mode both table panels store their used-column
								// lists in Prefs. In setup mode these panels were never built.
								if (!isSetupMode) {
									seTP.saveSessionTablePrefs();
									suTP.saveSessionTablePrefs();
								}

								// Only admins commit admin prefs. A failing commit shows an error
								// and returns before user and system prefs are committed, leaving
								// the dialog open even if the database was already moved.
								if (adminUser) {
									try {
										adminModel.triggerCommit();
									} catch (Exception ex) {
										new ErrorDialog(ex);
										return;
									}
								}

								// Skipped in setup mode, where the holder is null, and when the
								// field holds no number. Otherwise the value goes to the database
								// through setCurrentSubjectNumber.
								if (currentSubjectNumber != null && currentSubjectNumber.getValue() != null)
									setCurrentSubjectNumber((Integer) currentSubjectNumber.getValue());

								// User and system prefs are committed for every user. After that,
								// SystemPrefs.get().flush() is called before the dialog closes.
								prefsModel.triggerCommit();
								systemModel.triggerCommit();
								SystemPrefs.get().flush();

								dispose();

								// Setup mode returns right after disposing. Only the normal dialog
								// calls LoggerSettings.initLogging and
								// StatusWindow.refreshAllPanes.
								if (isSetupMode)
									return;

								LoggerSettings.initLogging();
								StatusWindow.refreshAllPanes();
							}
						});
					}
				}).start();
			}
		}));
		saveBtn.setMnemonic('S');
		JButton b;
		// Flushes every buffer and closes. Changes made straight to CustomFields through the
		// custom field tables are not reverted by this.
		p.add(b = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				prefsCanceled();
				dispose();
			}
		}));
		b.setMnemonic('C');

		// Offered only to non-admins on Windows other than XP, the same condition that selects the
		// _CHANGE wording of the restricted messages.
		if ((Platform.isWindows()) && (!Platform.isXP()) && !adminUser) {
			b = new JButton(new AbstractAction("Change Admin settings") {
				// Discards this dialog's edits and closes it, then shuts down the database and
				// runs the setup tool from the install path with '--setup'. Afterwards it reloads
				// prefs and reconnects using whatever type and path the tool saved.
				public void actionPerformed(ActionEvent arg0) {
					prefsCanceled();
					dispose();
					// The worker does the shutdown, the tool run and the reconnect while the event
					// thread blocks in waitForAdminSettings. The success path and the failure path
					// both call stopWaitingForAdmin, which ends that wait.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// close the database
							try {
								HibernateQueryListModel.stop();
								DriverManager.getConnection("jdbc:derby:;shutdown=true");
							} catch (SQLException e) {
								logger.warn("shut down Derby database driver");
								// assume that we successfully shut down the
								// current database
							} catch (Exception e) {
								// Same Derby handling as in Save: an SQLException counts as a
								// finished shutdown, and any other exception exits the process.
								new ErrorDialog(d, e, "Failed to shut down the database before changing Admin settings.", true);
								System.exit(1);
							}
							HibernateQueryListModel.restart();
							try {
								// Waits for the launched tool to finish before prefs are reloaded,
								// so the values it wrote are picked up.
								FileUtility.runTool(Platform.getInstallPath().getAbsolutePath() + "\\tova8.exe", "--setup", true).waitFor();
								PreferencesFrame.reloadPrefs();
								final String destPath;
								AdminPrefs admin = AdminPrefs.getPrefs();
								// The destination follows the freshly reloaded admin prefs: the
								// user's separate path unless the shared database is selected.
								if (!admin.isSharedDB())
									destPath = Prefs.getPrefs().getSeparateDBPath();
								else
									destPath = admin.getSharedDBPath();
								OpenDBProgressDialog waitWin = new OpenDBProgressDialog(PreferencesFrame.this);
								waitWin.setDialogToBlock();
								waitWin.activate();
								// On success the main window's lists are updated. On failure the
								// user is told to restart, and the worker still closes the
								// progress window and refreshes the status panes.
								if (DB.init(waitWin, destPath, false)) {
									SubjectsFrame.getMainWindow().updateLists();
								} else {
									new ErrorDialog("DB failed. Please restart the TOVA!");
								}
								waitWin.done();
								StatusWindow.refreshAllPanes();
								stopWaitingForAdmin();
							} catch (Exception e) {
								logger.error("Error launching TOVA Admin settings.", e);
								stopWaitingForAdmin();
							}
						}
					}, "Admin-Settings").start();
					waitForAdminSettings();
				}
			});
			b.setMnemonic('G');
			b.setToolTipText("Allows you to change Administrator-level settings (requires Administrator privileges on the system)");
			p.add(b);
		}

		p.add(getHelpButton());

		getRootPane().setDefaultButton(saveBtn);
		return p;
	}

	// ----------
	// tabs
	// ----------

	protected abstract class PrefsTab extends JPanel {
		/**
		 * Holds the pane titles in list order. Each title is also the card's name in cardPanel,
		 * which is how lsl turns a row into a card.
		 */
		protected final DefaultListModel<String> paneModel = new DefaultListModel<String>();
		protected JList<String> list = new JList<String>(paneModel);
		protected final CardLayout cl = new CardLayout();
		protected final JPanel cardPanel = new JPanel(cl);

		/**
		 * Puts the card area in the center and the scrollable pane list on the west.
		 * setSelectedIndex(0) here does nothing because the model is still empty; subclasses
		 * select row 0 after adding their panes.
		 */
		protected PrefsTab() {
			super(new BorderLayout());
			add(cardPanel, BorderLayout.CENTER);
			JScrollPane sp = new JScrollPane(list);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			add(sp, BorderLayout.WEST);
			list.setCellRenderer(new PanelListCellRenderer());
			list.setSelectedIndex(0);
			// Every selection change, from the user or from code, runs the shared lsl.
			list.addListSelectionListener(lsl);
		}

		protected abstract String getCaption();

		protected abstract char getMnemonic();

		protected abstract String getPaneTitle();

		protected abstract String getPaneKey();

		/**
		 * Wraps the content at the top (NORTH) of a titled panel so it keeps its preferred height,
		 * adds it as a card named title, and puts title in the list at tabIndex, or at the end for
		 * -1. Titles double as card names, so each must be unique within a tab.
		 */
		protected void createPane(Component p, String title, int tabIndex) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(p, BorderLayout.NORTH);
			cardPanel.add(panel, title);
			if (tabIndex > -1)
				paneModel.insertElementAt(title, tabIndex);
			else
				paneModel.addElement(title);
			panel.setBorder(BorderFactory.createTitledBorder(title));
		}

		/**
		 * Placeholder used in setup mode for panes that need the running application.
		 */
		protected Component fillerPane() {
			JPanel p = new JPanel();
			p.add(new JLabel(FILLER_LABEL));
			return p;
		}

		protected JList<String> getList() {
			return list;
		}
	}

	/**
	 * Kept so the static selectAPane can reach each tab's list through thisWindow.
	 */
	private final PrefsTab mainPrefs, advancedPrefs;

	/**
	 * @param entity "SubjectFieldDef" for the custom subject fields, otherwise the custom session fields
	 * @return a new list of those field definitions
	 */
	public static List<FieldDef> fieldData(String entity) {
		CustomFields fields = CustomFields.getFields();
		// The copy into a new ArrayList lets callers change the result without touching the lists
		// from CustomFields. Any entity other than 'SubjectFieldDef', null included, yields the
		// session fields.
		return new ArrayList<FieldDef>("SubjectFieldDef".equals(entity) ? fields.getSubjectFields() : fields.getSessionFields());
	}

	/**
	 * The order must match the order in which MainPrefsTab adds its panes, because getPaneTitle
	 * and getPaneKey map the selected row to a constant by index. toString gives the row and card
	 * title; name() forms the help key.
	 */
	public enum PrefsPanes {
		BACKUP("Automatic database backup"), CUSTOM_SESSION_FIELDS("Custom session fields"), CUSTOM_SUBJECT_FIELDS("Custom subject fields"), LEGACY(
				"Legacy fields"), PHI_PREF("Protected health information"), SESSION_LAUNCH("Session launch"), SESSION_TABLE("Session table"), SUBJECT_NUM(
				"Subject numbers"), SUBJECT_TABLE("Subject table");

		private final String title;

		private PrefsPanes(String s) {
			title = s;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Declaration order matches the full Advanced list. The SYNC and SERVICE rows can be missing,
	 * which AdvancedPrefsTab.getSelectedIndex corrects for. The Sync pane is inserted at SYNC's
	 * ordinal when a sync device reports its version.
	 */
	public enum AdvPanes {
		DB("Database"), LOGGING("Logging options"), PASSWORD("Password"), STIMULI_SETTINGS("Stimuli settings"), SYNC("Sync interface"), UPDATES(
				"Updates"), SERVICE("Windows service"), OTHER("Other");

		private final String title;

		private AdvPanes(String s) {
			title = s;
		}

		@Override
		public String toString() {
			return title;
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

		@Override
		protected String getPaneTitle() {
			// No selection is treated as row 0, the same as in getPaneKey.
			int i = list.getSelectedIndex();
			if (i < 0)
				i = 0;
			return PrefsPanes.values()[i].toString();
		}

		@Override
		protected String getPaneKey() {
			int i = list.getSelectedIndex();
			if (i < 0)
				i = 0;
			return PrefsPanes.values()[i].name();
		}

		private void createPane(Component p, PrefsPanes tab) {
			createPane(p, tab.toString(), -1);
		}

		/**
		 * Adds all nine panes in PrefsPanes order. In setup mode the custom field, legacy, table
		 * and subject number panes become fillers. The two table panels are also kept in seTP and
		 * suTP for Save.
		 */
		private MainPrefsTab() {
			super();
			createPane(createBackupTab(), PrefsPanes.BACKUP);
			createPane(isSetupMode ? fillerPane() : makeCustomFieldsPanel("SessionFieldDef"),
					PrefsPanes.CUSTOM_SESSION_FIELDS);
			createPane(isSetupMode ? fillerPane() : makeCustomFieldsPanel("SubjectFieldDef"),
					PrefsPanes.CUSTOM_SUBJECT_FIELDS);
			createPane(isSetupMode ? fillerPane() : makeLegacyFieldsPanel(), PrefsPanes.LEGACY);
			createPane(createPHITab(), PrefsPanes.PHI_PREF);
			createPane(createLaunchOptionsPanel(systemModel), PrefsPanes.SESSION_LAUNCH);
			createPane(isSetupMode ? fillerPane() : (seTP = new SessionTablePanel()), PrefsPanes.SESSION_TABLE);
			createPane(isSetupMode ? fillerPane() : createSubjectNumberTab(), PrefsPanes.SUBJECT_NUM);
			createPane(isSetupMode ? fillerPane() : (suTP = new SubjectTablePanel()), PrefsPanes.SUBJECT_TABLE);

			// Row 0 is selected once every pane exists. The event reaches lsl, which returns early
			// because no tab has been added yet, and CardLayout already shows the first card
			// added.
			list.requestFocusInWindow();
			list.setSelectedIndex(0);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		/**
		 * The hide-subjects box edits an admin pref and is disabled for non-admins. The no-show
		 * box edits a user pref and is open to everyone.
		 */
		private Component createPHITab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN, SOME_RESTRICTED_TO_ADMIN_CHANGE);

			ValueModel hideSubjects = adminModel.getBufferedModel("hideSubjects");
			p.add(restrictAccess(BasicComponentFactory.createCheckBox(hideSubjects, "Hide Protected Health Information")));

			ValueModel showAll = prefsModel.getBufferedModel("noShowAllDB");
			p.add(BasicComponentFactory.createCheckBox(showAll, "Display no subjects or sessions on startup and blank search"));

			return p;
		}

		/**
		 * Binds the launch panel to five buffered system prefs, so they commit or flush together
		 * with everything else.
		 */
		public Component createLaunchOptionsPanel(PresentationModel<SystemPrefs> systemModel) {
			return new LaunchSettingsPanel("Launch T.O.V.A. sessions using (by default):", systemModel.getBufferedModel("launchOption"),
					systemModel.getBufferedModel("bootMethod"), systemModel.getBufferedModel("instructionsLocale"),
					systemModel.getBufferedModel("rebootLater"), systemModel.getBufferedModel("quiet"));
		}

		@Transactional
		// needs currentSession, which is done in a transactional context
		private Integer getCurrentSubjectNumber() {
			// Native query for next_subject in tovaschema. uniqueResult allows at most one row,
			// and the result is cast to Integer.
			return (Integer) DB.getCurrentSession().createSQLQuery("select next_subject from tovaschema").uniqueResult();
		}

		/**
		 * The field edits an unbuffered ValueHolder seeded from the database, so Cancel needs no
		 * flush for it and Save writes it back on its own. With a shared database the field is
		 * admin-only and carries the restricted message.
		 */
		private Component createSubjectNumberTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			final boolean isShared = dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED;
			if (isShared)
				addRestrictedMessage(p);

			p.add(new JLabel("Current subject number:"));
			currentSubjectNumber = new ValueHolder(getCurrentSubjectNumber());
			JTextField t = BasicComponentFactory.createIntegerField(currentSubjectNumber);
			if (isShared)
				p.add(restrictAccess(t));
			else
				p.add(t);

			return p;
		}
	}

	/**
	 * Candidate session-table columns, in order: subject columns wrapped as session-subject
	 * columns, then the built-in session columns, then one column per custom session field.
	 */
	private class SessionTablePanel extends TablePrefsPanel {
		@Override
		protected Columns.ColumnSpec[] getPrefs() {
			return Prefs.getPrefs().getSessionColumns();
		}

		@Override
		protected void setPrefs(Columns.ColumnSpec[] columns) {
			Prefs.getPrefs().setSessionColumns(columns);
		}

		@Override
		protected void fillModel(DefaultListModel<Columns.ColumnSpec> model) {
			for (Columns.ColumnSpec c : getSubjectColumns())
				model.addElement(new Columns.SessionSubjectColumn(c));
			for (Columns.ColumnSpec c : Columns.SessionColumns.values())
				model.addElement(c);
			for (FieldDef def : CustomFields.getFields().getSessionFields())
				model.addElement(new Columns.CustomColumn<SessionInfo>(SessionInfo.class, def));
		}
	}

	/**
	 * Subject-table candidates are only the subject columns, built-in first and then custom.
	 */
	private class SubjectTablePanel extends TablePrefsPanel {
		@Override
		protected Columns.ColumnSpec[] getPrefs() {
			return Prefs.getPrefs().getSubjectColumns();
		}

		@Override
		protected void setPrefs(Columns.ColumnSpec[] columns) {
			Prefs.getPrefs().setSubjectColumns(columns);
		}

		@Override
		protected void fillModel(DefaultListModel<Columns.ColumnSpec> model) {
			for (Columns.ColumnSpec c : getSubjectColumns())
				model.addElement(c);
		}
	}

	/**
	 * Two-list column chooser. usedModel holds the shown columns in display order and
	 * remainingModel holds the rest. Subclasses supply the candidates, the stored choice and the
	 * store call. Being registered with CustomFields, the panel rebuilds both lists whenever the
	 * custom fields change.
	 */
	private abstract class TablePrefsPanel extends JPanel implements PropertyChangeListener {

		private final DefaultListModel<Columns.ColumnSpec> remainingModel = new DefaultListModel<Columns.ColumnSpec>();
		private final DefaultListModel<Columns.ColumnSpec> usedModel = new DefaultListModel<Columns.ColumnSpec>();

		protected abstract Columns.ColumnSpec[] getPrefs();

		protected abstract void setPrefs(Columns.ColumnSpec[] columns);

		protected abstract void fillModel(DefaultListModel<Columns.ColumnSpec> model);

		@SuppressWarnings("serial")
		public TablePrefsPanel() {
			// Both models are filled before the lists exist, so the button-state listeners below
			// start from the real contents.
			populateSessionTableModels();

			final JList<Columns.ColumnSpec> remainingList = new JList<Columns.ColumnSpec>(remainingModel);
			remainingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			final JList<Columns.ColumnSpec> usedList = new JList<Columns.ColumnSpec>(usedModel);
			usedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			JButton add = new JButton(new AbstractAction("< Add") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Moves the selected column to the end of the used list and selects it there.
					// It then selects whatever row now sits at the old index of the remaining
					// list, clamped to the last row. Example: taking row 4 out of 5 leaves 4 rows,
					// so row 3 is selected. pack() resolves to the enclosing dialog's pack, which
					// resizes it to fit.
					Columns.ColumnSpec c = remainingList.getSelectedValue();
					int i = remainingList.getSelectedIndex();
					if (c == null)
						return;
					remainingModel.removeElement(c);
					usedModel.addElement(c);
					usedList.setSelectedValue(c, true);
					int size = remainingModel.getSize();
					if (size > 0) {
						if (i >= size)
							i = size - 1;
						remainingList.setSelectedValue(remainingModel.getElementAt(i), true);
					}
					pack();
				}
			});
			add.setMnemonic('A');
			JButton remove = new JButton(new AbstractAction("Remove >") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Mirror of Add: the column goes to the end of the remaining list, and the
					// used list's selection moves to the row now at the old index.
					Columns.ColumnSpec c = usedList.getSelectedValue();
					int i = usedList.getSelectedIndex();
					if (c == null)
						return;
					usedModel.removeElement(c);
					remainingModel.addElement(c);
					remainingList.setSelectedValue(c, true);
					int size = usedModel.getSize();
					if (size > 0) {
						if (i >= size)
							i = size - 1;
						usedList.setSelectedValue(usedModel.getElementAt(i), true);
					}
					pack();
				}
			});
			remove.setMnemonic('R');
			remove.setEnabled(usedModel.size() > 1);
			JButton up = new JButton(new AbstractAction("Move up") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Swaps the selected used column with the one above it and keeps it selected.
					// Nothing happens at row 0 or when no row is selected.
					int i = usedList.getSelectedIndex();
					if (i < 0 || i == 0)
						return;
					Columns.ColumnSpec o = usedModel.elementAt(i);
					usedModel.set(i, usedModel.elementAt(i - 1));
					usedModel.set(i - 1, o);
					usedList.setSelectedIndex(i - 1);
				}
			});
			up.setMnemonic('U');
			JButton down = new JButton(new AbstractAction("Move down") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Swaps the selected used column with the one below it. Nothing happens on the
					// last row or when no row is selected.
					int i = usedList.getSelectedIndex();
					if (i < 0 || i == usedModel.getSize() - 1)
						return;
					Columns.ColumnSpec o = usedModel.elementAt(i);
					usedModel.set(i, usedModel.elementAt(i + 1));
					usedModel.set(i + 1, o);
					usedList.setSelectedIndex(i + 1);
				}
			});
			down.setMnemonic('D');
			// Each listener's initializer calls valueChanged(null) once during construction, so
			// the buttons start out matching the empty selection. This overrides the enabled state
			// set on Remove earlier.
			remainingList.addListSelectionListener(new ListSelectionListener() {
				{
					valueChanged(null);
				}

				@Override
				public void valueChanged(ListSelectionEvent e) {
					add.setEnabled(!remainingList.isSelectionEmpty());
				}
			});
			usedList.addListSelectionListener(new ListSelectionListener() {
				{
					valueChanged(null);
				}

				@Override
				public void valueChanged(ListSelectionEvent e) {
					boolean hasSelection = !usedList.isSelectionEmpty();
					// Remove needs a selection and at least two used columns, so removing through
					// this button never empties the used list.
					remove.setEnabled(hasSelection && ((usedList.getModel().getSize() > 1)));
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
			p.add(new JScrollPane(usedList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
			p.add(buttons);
			p.add(new JScrollPane(remainingList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
			add(p, BorderLayout.CENTER);
			// Read once at construction from the stored admin prefs, not from the buffer.
			if (AdminPrefs.getPrefs().getHideSubjects()) {
				JLabel l = new JLabel(
						"<html>Some fields are hidden because Protected Health information is being hidden. Please see the the \"Protected Health Information\" preference in the Admin section of the Preferences.");
				l.setPreferredSize(new Dimension(0, 80));
				add(l, BorderLayout.SOUTH);
			}
			// add a listener for adding/removing custom fields
			CustomFields.getFields().addPropertyChangeListener(this);
		}

		/**
		 * Copies usedModel in display order into a ColumnSpec array and stores it through
		 * setPrefs. Save calls this for both panels.
		 */
		public void saveSessionTablePrefs() {
			// and save the choices back
			Object[] used = usedModel.toArray();
			Columns.ColumnSpec[] columns = new Columns.ColumnSpec[used.length];
			for (int i = 0; i < used.length; i++)
				columns[i] = (Columns.ColumnSpec) used[i];
			setPrefs(columns);
		}

		/**
		 * Rebuilds both lists from scratch. Every candidate goes into remaining, then each stored
		 * column found there is moved to used in stored order. A stored column missing from the
		 * candidates, such as one for a deleted custom field, is dropped. A repeated stored column
		 * is used once, because the second removeElement finds nothing.
		 */
		private void populateSessionTableModels() {
			remainingModel.clear();
			fillModel(remainingModel);
			// populate the lists
			usedModel.clear();
			for (Columns.ColumnSpec c : getPrefs()) {
				// do this remove so that custom fields don't get included twice
				if (remainingModel.removeElement(c)) {
					usedModel.addElement(c);
				}
			}
		}

		/**
		 * Any property change from CustomFields rebuilds both lists from the stored prefs,
		 * replacing any unsaved ordering made in this panel.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// update the lists
			populateSessionTableModels();
		}
	}

	// ----------
	// backup tab
	// ----------

	private final ValueModel separateBackupPathModel, sharedBackupPathModel;

	/**
	 * Opens a directory chooser at the model's current path and writes the chosen absolute path
	 * into that buffered model. Cancelling leaves the model unchanged.
	 */
	private void browseForBackupPath(ValueModel vm) {
		JFileChooser fc = new JFileChooser((String) vm.getValue());
		fc.setDialogTitle("Select the automatic backup folder");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setApproveButtonText("Select");
		if (fc.showOpenDialog(thisWindow) == JFileChooser.APPROVE_OPTION) {
			vm.setValue(fc.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * The backup pane holds two path rows in a CardLayout, named by DatabaseType.name(). The
	 * listener below shows the row for the buffered type. The enable box and the frequency field
	 * edit admin prefs and are admin-only.
	 */
	private Component createBackupTab() {
		Box p = new LeftBox(BoxLayout.Y_AXIS);

		addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN, SOME_RESTRICTED_TO_ADMIN_CHANGE);

		final ValueModel autoBackupModel = adminModel.getBufferedModel("autoBackup");
		JCheckBox jc = BasicComponentFactory.createCheckBox(autoBackupModel, "Enable automatic backup of the T.O.V.A. database");
		p.add(restrictAccess(jc));

		Box p3 = Box.createHorizontalBox();
		p.add(p3);

		final CardLayout cl = new CardLayout();
		final JPanel cardPanel = new JPanel(cl);
		p.add(cardPanel);

		Box p2 = Box.createHorizontalBox();
		cardPanel.add(p2, AdminPrefs.DatabaseType.PRIVATE.name());
		JButton separateBackupBrowse = new JButton(new AbstractAction("Change automatic backup path...") {
			public void actionPerformed(ActionEvent e) {
				browseForBackupPath(separateBackupPathModel);
			}
		});
		p2.add(separateBackupBrowse);
		p2.add(Box.createHorizontalStrut(5));
		final JLabel separateBackupPath = BasicComponentFactory.createLabel(separateBackupPathModel);
		separateBackupBrowse.setMnemonic('B');
		p2.add(separateBackupPath);

		p2 = Box.createHorizontalBox();
		cardPanel.add(p2, AdminPrefs.DatabaseType.SHARED.name());
		// The shared row is admin-only here, and the listener below also requires adminUser before
		// it enables it.
		final JButton sharedBackupBrowse = restrictAccess(new JButton(new AbstractAction("Change automatic backup path...") {
			public void actionPerformed(ActionEvent e) {
				browseForBackupPath(sharedBackupPathModel);
			}
		}));
		p2.add(sharedBackupBrowse);
		sharedBackupBrowse.setMnemonic('B');
		p2.add(Box.createHorizontalStrut(5));
		final JLabel sharedBackupPath = restrictAccess(BasicComponentFactory.createLabel(sharedBackupPathModel));
		p2.add(sharedBackupPath);

		final ValueModel backupFrequencyModel = adminModel.getBufferedModel("backupFrequency");
		p3.add(Box.createHorizontalStrut(2));
		p3.add(new JLabel("Back up database every"));
		p3.add(Box.createHorizontalStrut(5));
		JTextField tf = BasicComponentFactory.createIntegerField(backupFrequencyModel);
		tf.setMaximumSize(new Dimension(30, tf.getMaximumSize().height));
		p3.add(restrictAccess(tf));
		p3.add(Box.createHorizontalStrut(5));
		p3.add(new JLabel("days"));

		// The initializer calls propertyChange(null) once, so the enabled states and the visible
		// card are right before any edit. The shared row needs backup on, type SHARED and an
		// admin; the separate row needs backup on and the other type. Example: a non-admin with
		// SHARED and backup on sees the shared row, disabled.
		PropertyChangeListener pcl = new PropertyChangeListener() {
			{
				propertyChange(null);
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				final boolean isShared = (dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED);
				boolean isEnabled = (Boolean) autoBackupModel.getValue();
				sharedBackupPath.setEnabled(isEnabled && isShared && adminUser);
				sharedBackupBrowse.setEnabled(isEnabled && isShared && adminUser);
				separateBackupPath.setEnabled(isEnabled && !isShared);
				separateBackupBrowse.setEnabled(isEnabled && !isShared);
				cl.show(cardPanel, ((AdminPrefs.DatabaseType) dbTypeModel.getValue()).name());
			}
		};

		// Registered on both models, so toggling either the type radio buttons or the backup box
		// refreshes the rows.
		dbTypeModel.addValueChangeListener(pcl);
		autoBackupModel.addValueChangeListener(pcl);

		return p;
	}

	// ----------
	// Legacy fields tab
	// ----------

	private class ReadOnlyAction extends AbstractAction {
		/**
		 * Buffered Set<String> of read-only field names, shared by every check box in one group.
		 */
		private final ValueModel model;

		public ReadOnlyAction(String label, ValueModel model) {
			super(label);
			this.model = model;
		}

		public void actionPerformed(ActionEvent ae) {
			// The check box's action command, which falls back to its label, is the field name. It
			// is added to or removed from the set returned by getValue, and that set is passed
			// back to setValue.
			String name = ae.getActionCommand();
			@SuppressWarnings("unchecked")
			Set<String> fields = (Set<String>) model.getValue();
			JCheckBox check = (JCheckBox) ae.getSource();
			if (check.isSelected())
				fields.add(name);
			else
				fields.remove(name);
			model.setValue(fields);
		}
	}

	/**
	 * Two groups of check boxes, subjects then sessions. Each group starts with its built-in
	 * number field, followed by one box per custom field. The initial ticks come from the stored
	 * Prefs, while the actions edit the buffered sets.
	 */
	private Component makeLegacyFieldsPanel() {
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
	 * Built-in subject columns followed by one column per custom subject field. Both table panels
	 * use this list as their candidates.
	 */
	private static List<Columns.ColumnSpec> getSubjectColumns() {
		List<Columns.ColumnSpec> columns = new ArrayList<Columns.ColumnSpec>();
		for (Columns.ColumnSpec c : Columns.SubjectColumns.values())
			columns.add(c);
		for (FieldDef def : CustomFields.getFields().getSubjectFields())
			columns.add(new Columns.CustomColumn<SubjectInfo>(SubjectInfo.class, def));
		return columns;
	}

	// ----------
	// Custom fields tab
	// ----------

	private Component makeCustomFieldsPanel(final String entity) {
		// Table of custom subject or session fields, bound to the CustomFields bean through a
		// PropertyAdapter that observes changes, so the table follows each add, edit and remove.
		// These actions change CustomFields right away; they are not buffered.
		JPanel p = new JPanel(new BorderLayout());

		// a list model to represent the custom fields.
		String fieldProperty;
		// Maps the entity to the bean property name. Any other value throws
		// IllegalArgumentException.
		if (entity == "SubjectFieldDef")
			fieldProperty = "subjectFields";
		else if (entity == "SessionFieldDef")
			fieldProperty = "sessionFields";
		else
			throw new IllegalArgumentException("Unrecognized custom field type " + entity);
		ValueModel customFields = new PropertyAdapter(CustomFields.getFields(), fieldProperty, true);
		TypedListModel<FieldDef> listModel = new TypedIndirectListModel<FieldDef>(customFields);

		CustomTableModel<FieldDef> model = new CustomTableModel<FieldDef>(listModel, new ValueHolder(Columns.FieldDefColumns.values()));
		final JTable customTable = new JTable(model, model.getColumnModel());
		// The selection is built from the table's selection model, its row sorter and the list
		// model, and it feeds the Edit and Remove actions.
		final Selection<FieldDef> selection = new SelectionHolder<FieldDef>(customTable.getSelectionModel(), customTable.getRowSorter(), listModel);

		// select the first row
		if (customTable.getRowCount() > 0)
			customTable.setRowSelectionInterval(0, 0);

		p.add(new JScrollPane(customTable), BorderLayout.CENTER);

		AbstractAction addAction = new AbstractAction("Add") {
			// A null name means the dialog was cancelled. Names are trimmed, and blank names are
			// ignored.
			public void actionPerformed(final ActionEvent e) {
				CustomFieldDialog dialog = new CustomFieldDialog(PreferencesFrame.this, "Add Custom Field", "", true);
				String name = dialog.getName();
				if (name == null)
					return;
				name = name.trim();
				if (name.length() > 0) {
					boolean personal = dialog.isPersonal();
					CustomFields.getFields().addField(entity, name, personal);
				}
			}
		};
		addAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);

		SingleSelectionAction<FieldDef> editAction = new SingleSelectionAction<FieldDef>("Edit", selection) {
			@Override
			protected void perform(final FieldDef selection) {
				// The old name is passed so CustomFields can find the field to change.
				// Double-clicking a row also runs this action.
				final String oldName = selection.getName();
				CustomFieldDialog dialog = new CustomFieldDialog(PreferencesFrame.this, "Edit Custom Field", oldName, selection.isPersonal());
				String name = dialog.getName();
				if (name == null)
					return;
				name = name.trim();
				if (name.length() > 0) {
					boolean personal = dialog.isPersonal();
					CustomFields.getFields().changeField(entity, oldName, name, personal);
				}
			}
		};
		editAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
		customTable.addMouseListener(new DoubleClickAdapter(editAction));

		MultiSelectionAction<FieldDef> removeAction = new MultiSelectionAction<FieldDef>("Remove", selection) {
			@Override
			protected void perform(final List<FieldDef> selections) {
				// Removes each selected field by name. Delete and Backspace on the table run the
				// same action through addDeleteHandler.
				for (FieldDef field : selections)
					CustomFields.getFields().removeField(entity, field.getName());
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
	 * Binds Backspace and Delete in the component's default (focused) input map to the action,
	 * under the key 'delete'.
	 */
	private static void addDeleteHandler(final JComponent component, final Action action) {
		String name = "delete";
		final InputMap map = component.getInputMap();
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), name);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), name);
		component.getActionMap().put(name, action);
	}

	private void addRestrictedMessage(Container panel) {
		addRestrictedMessage(panel, RESTRICTED_TO_ADMIN, RESTRICTED_TO_ADMIN_CHANGE);
	}

	/**
	 * Adds nothing for admins. Non-admins get the message plus a 10-pixel gap, with the 'Change
	 * Admin settings' wording only on Windows other than XP.
	 */
	private void addRestrictedMessage(Container panel, String text, String textChange) {
		if (!adminUser) {
			panel.add(new JLabel((Platform.isWindows() && !Platform.isXP()) ? textChange : text));
			panel.add(Box.createVerticalStrut(10));
		}
	}

	/**
	 * Enables the widget only for admins and returns it, so a constructor call can be wrapped
	 * inline.
	 */
	private <T extends JComponent> T restrictAccess(T widget) {
		widget.setEnabled(adminUser);
		return widget;
	}

	/**
	 * passwordModel has to be set before updatePasswordPanel runs, because it reads it.
	 */
	private Component createPasswordTab() {
		Container p = new LeftBox(BoxLayout.Y_AXIS);
		passwordModel = adminModel.getBufferedModel("password");
		updatePasswordPanel(p);
		return p;
	}

	/**
	 * Rebuilds the panel from scratch. Non-admins see only the restricted message. Admins see 'Set
	 * password...' when the buffered password is empty, or 'Change password...' and 'Remove
	 * password' otherwise. Each button rebuilds the panel again after it acts.
	 */
	private void updatePasswordPanel(Container panel) {
		panel.removeAll();
		if (!adminUser) {
			addRestrictedMessage(panel);
			return;
		}
		JButton changeBtn = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				PasswordEntryDialog passDialog = new PasswordEntryDialog(PreferencesFrame.this, passwordModel);
				// A null result from the entry dialog leaves the buffered password unchanged.
				String newPass = passDialog.getPassword();
				if (newPass != null)
					passwordModel.setValue(newPass);
				updatePasswordPanel(panel);
			}
		});
		changeBtn.setMnemonic('f');
		panel.add(changeBtn);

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
			b.setMnemonic('R');
		}

		// re-layout after the buttons changed
		pack();
		panel.repaint();
	}

	/**
	 * Buffered admin password, read and written only on the admin branch of updatePasswordPanel.
	 */
	private ValueModel passwordModel;
	/**
	 * Buffered update branch, edited only in the Ctrl+B popup on the Updates pane.
	 */
	private ValueModel branchValueModel;

	private class AdvancedPrefsTab extends PrefsTab {

		@Override
		protected String getCaption() {
			return "Advanced";
		}

		@Override
		protected char getMnemonic() {
			return 'v';
		}

		protected int getSelectedIndex() {
			int i = list.getSelectedIndex();
			if (i < 0)
				i = 0;
			// Maps a list row back to its AdvPanes constant, because the list can lack panes the
			// enum still lists. While syncVersion is below 2 there is no Sync row, so every row from
			// SYNC's ordinal onward shifts up by one. Without Windows there is no Service row, so
			// rows from SERVICE's ordinal onward shift by one more. Example with both missing:
			// list row 5 ("Other") becomes 6 after the first step and 7 after the second, which is
			// OTHER.
			if (syncVersion < 2 && i >= AdvPanes.SYNC.ordinal())
				++i;
			if (!Platform.isWindows() && i >= AdvPanes.SERVICE.ordinal())
				++i;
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

		private void createPane(Component p, AdvPanes pane) {
			createPane(p, pane.toString(), -1);
		}

		/**
		 * Stays 0 until a sync device reports its board version, and it is written on the event
		 * thread. getSelectedIndex treats any value below 2 as having no Sync row.
		 */
		private int syncVersion = 0;

		/**
		 * Adds the fixed panes in AdvPanes order, leaving out SYNC and, off Windows, SERVICE. The
		 * Sync pane is inserted at SYNC's ordinal later, once the device answers.
		 */
		private AdvancedPrefsTab() {
			super();

			createPane(createDBTab(), AdvPanes.DB);
			createPane(createLoggingTab(), AdvPanes.LOGGING);
			createPane(createPasswordTab(), AdvPanes.PASSWORD);
			createPane(createStimuliSettings(), AdvPanes.STIMULI_SETTINGS);
			createPane(createUpdateTab(), AdvPanes.UPDATES);
			if (Platform.isWindows()) {
				createPane(createServiceTab(), AdvPanes.SERVICE);
			}
			createPane(createOtherTab(), AdvPanes.OTHER);

			// queue a command to see what the sync version is
			USBD.queue(USBD.IGNORE_EXCEPTIONS, new USBDCommand() {
				@Override
				public void run(USBD device) throws USBDException, IOException {
					for (USBDCommands.DeviceVersion v : USBDCommands.versions.run(device)) {
						if (v.deviceType.equals("sync")) {
							final int version = Integer.parseInt(v.deviceBoardVersion);
							// The pane is created on the event thread because Swing components are
							// changed there. Version 2 gets the v2 pane, version 3 or above the v3
							// pane, and any other version none.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									syncVersion = version;
									if (syncVersion == 2)
										createPane(createSync2Tab(), AdvPanes.SYNC.toString(), AdvPanes.SYNC.ordinal());
									if (syncVersion >= 3)
										createPane(createSync3Tab(), AdvPanes.SYNC.toString(), AdvPanes.SYNC.ordinal());
									pack();
								}
							});
						}
					}
				}
			});

			list.requestFocusInWindow();
			list.setSelectedIndex(0);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		/**
		 * Two radio buttons bound to the buffered type, each followed by an indented path field
		 * and a browse button. The type radios are admin-only. The separate widgets are enabled
		 * whenever Separate is chosen, and the shared widgets only for admins with Shared chosen.
		 */
		private Component createDBTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN, SOME_RESTRICTED_TO_ADMIN_CHANGE);

			p.add(restrictAccess(BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.PRIVATE, "Separate")));

			Box p2 = new LeftBox(BoxLayout.Y_AXIS);
			p2.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
			p.add(p2);

			final JTextField separateDBPath = BasicComponentFactory.createTextField(separateDBPathModel);
			p2.add(new JLabel("Path:"));
			p2.add(separateDBPath);

			final JButton separateDBBrowse = new JButton(new AbstractAction("Change path...") {
				public void actionPerformed(ActionEvent e) {
					browseForDirectory(separateDBPathModel);
				}
			});
			p2.add(separateDBBrowse);
			separateDBBrowse.setMnemonic('B');

			p.add(Box.createVerticalStrut(10));
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(dbTypeModel, AdminPrefs.DatabaseType.SHARED, "Shared")));

			p2 = new LeftBox(BoxLayout.Y_AXIS);
			p2.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
			p.add(p2);

			final JTextField sharedDBPath = restrictAccess(BasicComponentFactory.createTextField(sharedDBPathModel));
			p2.add(new JLabel("Path:"));
			p2.add(sharedDBPath);

			final JButton sharedDBBrowse = restrictAccess(new JButton(new AbstractAction("Change path...") {
				public void actionPerformed(ActionEvent e) {
					browseForDirectory(sharedDBPathModel);
				}
			}));
			p2.add(sharedDBBrowse);
			sharedDBBrowse.setMnemonic('B');

			dbTypeModel.addValueChangeListener(new PropertyChangeListener() {
				{
					propertyChange(null);
				}

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					final boolean isShared = (dbTypeModel.getValue() == AdminPrefs.DatabaseType.SHARED);
					sharedDBPath.setEnabled(isShared && adminUser);
					sharedDBBrowse.setEnabled(isShared && adminUser);
					separateDBPath.setEnabled(!isShared);
					separateDBBrowse.setEnabled(!isShared);
				}
			});

			return p;
		}

		private void browseForDirectory(ValueModel vm) {
			// Asks for confirmation first, then opens a directory chooser at the parent of the
			// current database path. The stored value always ends in a folder named 'data'.
			// Example: choosing '/x/data' stores it as is, while choosing '/x' stores '/x/data'.
			if (!TOptionPane.showConfirmDialog(PreferencesFrame.this,
					"Use this file dialog to select a new database location. If there is a database "
							+ "at the new location when you 'Save', the T.O.V.A. will connect to it. If there is, not you may choose to move the "
							+ "current database to that new location. Otherwise, a new database will be created there.\n" + "\n"
							+ "For more information, click 'Help'.", "Change Database Path")) {
				return;
			}
			File parentPath = new File(previousDBPath).getParentFile();
			JFileChooser fc = new JFileChooser(parentPath);
			fc.setDialogTitle("Select the location of the 'data' folder");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setApproveButtonText("Select");
			if (fc.showOpenDialog(thisWindow) == JFileChooser.APPROVE_OPTION) {
				File selection = fc.getSelectedFile();
				String dataDir = selection.getAbsolutePath();
				if (!selection.getName().equals("data")) {
					dataDir = dataDir + File.separator + "data";
				}
				vm.setValue(dataDir);
			}
		}

		private Component createLoggingTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			JLabel bigLabel = new JLabel(
					"<html>The T.O.V.A. can log important information such as warnings or errors. This information can be used for technical support, but no information will ever be sent without your permission.");
			bigLabel.setPreferredSize(new Dimension(0, 80));
			p.add(bigLabel);

			final ValueModel logToFileModel = prefsModel.getBufferedModel("logToFile");
			final ValueModel logFileModel = prefsModel.getBufferedModel("logFile");
			final JTextField logFile = BasicComponentFactory.createTextField(logFileModel);
			// The initializer sets the starting state, so the log file field is enabled only while
			// 'Log to file' is ticked.
			logToFileModel.addValueChangeListener(new PropertyChangeListener() {
				{
					propertyChange(null);
				}

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					logFile.setEnabled((Boolean) logToFileModel.getValue());
				}
			});

			p.add(BasicComponentFactory.createCheckBox(prefsModel.getBufferedModel("logToStdOut"), "Log to console"));
			p.add(BasicComponentFactory.createCheckBox(logToFileModel, "Log to file:"));
			p.add(logFile);
			JButton b;
			p.add(b = new JButton(new AbstractAction("Browse...") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A SAVE-mode FileDialog lets a new file name be typed. A null file means the
					// user cancelled; otherwise the directory and name are joined into an absolute
					// path.
					FileDialog fileDialog = new FileDialog(PreferencesFrame.this, "Select", FileDialog.SAVE);
					fileDialog.setVisible(true);
					String name = fileDialog.getFile();
					if (name == null)
						return;
					logFileModel.setValue(new File(fileDialog.getDirectory(), name).getAbsolutePath());
				}
			}));
			b.setMnemonic('B');

			p.add(Box.createVerticalStrut(15));

			// The three level combos offer the same five level names and are bound to three
			// separate buffered user prefs.
			String[] thresholds = { Level.DEBUG.toString(), Level.INFO.toString(), Level.WARN.toString(), Level.ERROR.toString(),
					Level.FATAL.toString() };
			p.add(new JLabel("General log level"));
			p.add(BasicComponentFactory.createComboBox(new SelectionInList(thresholds, prefsModel.getBufferedModel("threshold"))));
			p.add(Box.createVerticalStrut(5));
			p.add(new JLabel("Hardware log level"));
			p.add(BasicComponentFactory.createComboBox(new SelectionInList(thresholds, prefsModel.getBufferedModel("usbdThreshold"))));
			p.add(Box.createVerticalStrut(5));
			p.add(new JLabel("Database log level"));
			p.add(BasicComponentFactory.createComboBox(new SelectionInList(thresholds, prefsModel.getBufferedModel("dbThreshold"))));

			return p;
		}

		private Component createStimuliSettings() {
			// The PTE group edits the system prefs for audio calibration, volume and stimulus
			// size. The EAV group edits the USBD volume and size, and its Preview buttons use the
			// values still in the buffers, before Save.
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			LabelledPanel lp = new LabelledPanel();
			lp.setBorder(BorderFactory.createTitledBorder("PTE"));
			p.add(lp);

			Box p2 = Box.createHorizontalBox();
			ValueModel valueModel = systemModel.getBufferedModel("PTEAudioCalibration");
			// DecimalFormat parses and shows the calibration in the default locale's number
			// format.
			JTextField field = BasicComponentFactory.createFormattedTextField(valueModel, new DecimalFormat());
			field.setColumns(10);
			p2.add(field);
			p2.add(new JLabel(" milliseconds"));
			// The device label is read from the stored system prefs, not a buffer, and appears
			// only when that string is not empty.
			String device = SystemPrefs.get().getPTEAudioDevice();
			if (!device.isEmpty())
				p2.add(new JLabel(" [" + device + "]"));
			lp.add("Auditory calibration: ", p2);

			p2 = Box.createHorizontalBox();
			valueModel = systemModel.getBufferedModel("PTEVolume");
			field = BasicComponentFactory.createIntegerField(valueModel);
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
					// One queued command runs video_on and amux_on, shows the TVF screen, and sets
					// the buffered volume. It then plays the target and non-target tones for one
					// second each, with one second of toneOff between them, and ends with amux_off
					// and video_off. Failures go to a handler labelled 'Stimuli preview failed.'.
					USBD.queue(ErrorDialog.usbdHandler("Stimuli preview failed."), new USBDCommand() {
						@Override
						public void run(USBD device) throws USBDException, IOException {
							USBDCommands.video_on.run(device);
							USBDCommands.amux_on.run(device);
							USBDScreenTypes.TVF_SCREEN_TYPE.run(device);
							USBDCommands.setAudioVolume((Integer) volumeValueModel.getValue()).run(device);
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
			b.setMnemonic('P');
			lp.add("Audio volume: ", p2);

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
			b.setMnemonic('R');
			lp.add("Stimuli height: ", p2);

			return p;
		}

		/**
		 * Shows a notice and queues video_on, the scaling factors from the buffered width and
		 * height, and the TVT screen. The display is switched off once, by whichever comes first:
		 * the Cancel button, a key pressed on it, or a one-shot 10-second timer. The done flag in
		 * 'off' turns later runs into no-ops.
		 */
		private void previewVisualStimulus(final ValueModel h, final ValueModel v) {
			final USBDCommand off = new USBDCommand() {
				private boolean done;

				public void run(USBD device) throws USBDException, IOException {
					if (!done)
						USBDCommands.video_off.run(device);
					done = true;
				}
			};

			final TFrame waitFrame = new TFrame();
			waitFrame.setLayout(new BorderLayout());
			waitFrame.add(new JLabel("Your screen should be displaying a visual target stimulus."), BorderLayout.CENTER);
			JButton cancelButton;
			waitFrame.add(cancelButton = new JButton(new AbstractAction("Cancel test") {
				public void actionPerformed(ActionEvent e) {
					logger.debug("Cancel button canceled test.");
					waitFrame.dispose();
					USBD.queue(USBD.IGNORE_EXCEPTIONS, off);
				}
			}), BorderLayout.SOUTH);
			cancelButton.setMnemonic('T');
			// Any key pressed while the Cancel button has focus ends the test, not only the keys
			// that press a button.
			cancelButton.addKeyListener(new KeyListener() {
				// we want to cancel the test when ANY KEY is pressed
				public void keyPressed(KeyEvent evt) {
					logger.debug("Key press canceled test.");
					waitFrame.dispose();
					USBD.queue(USBD.IGNORE_EXCEPTIONS, off);
				}

				public void keyReleased(KeyEvent evt) {
				}

				public void keyTyped(KeyEvent evt) {
				}
			});
			waitFrame.pack();
			waitFrame.setLocationRelativeTo(null);
			waitFrame.setVisible(true);

			logger.info("Previewing visual stimulus");
			final Timer t = new Timer(10000, new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
					waitFrame.dispose();
					USBD.queue(USBD.IGNORE_EXCEPTIONS, off);
				}
			});
			t.setRepeats(false);
			t.start();

			USBD.ExceptionHandler handler = new USBD.ExceptionHandler() {
				@Override
				public void lostConnection(Exception cause) {
					// An initial delay of 0 plus restart makes the timer fire at once, which
					// closes the notice and queues 'off' before the error is shown.
					t.setInitialDelay(0);
					t.restart();
					new ErrorDialog(cause);
				}
			};
			USBD.queue(handler, USBDCommands.video_on, USBDCommands.setScalingFactors((Integer) h.getValue(), (Integer) v.getValue()),
					USBDScreenTypes.TVT_SCREEN_TYPE);
		}

		/**
		 * Three radio buttons bound to the admin automaticUpdate pref, all admin-only. Ctrl+B is
		 * bound in the pane's WHEN_IN_FOCUSED_WINDOW map to a popup holding the update branch
		 * combo, which is also admin-only.
		 */
		private Component createUpdateTab() {
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p);

			final ValueModel valueModel = adminModel.getBufferedModel("automaticUpdate");
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(valueModel, AdminPrefs.AutomaticUpdate.Download, "Download automatically")));
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(valueModel, AdminPrefs.AutomaticUpdate.CheckOnly,
					"Check, but notify only")));
			p.add(restrictAccess(BasicComponentFactory.createRadioButton(valueModel, AdminPrefs.AutomaticUpdate.NoCheck, "Do not check automatically")));

			branchValueModel = adminModel.getBufferedModel("updateBranch");
			KeyStroke branchStroke = KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK);
			InputMap imap = p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap amap = p.getActionMap();
			imap.put(branchStroke, "branch");
			amap.put("branch", new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					JPanel p = new JPanel();
					p.add(Box.createRigidArea(new Dimension(5, 5)));
					p.add(new JLabel("Update branch"));
					AdminPrefs.UpdateBranch[] branches = AdminPrefs.UpdateBranch.values();
					p.add(restrictAccess(BasicComponentFactory.createComboBox(new SelectionInList(branches, branchValueModel))));
					JOptionPane.showMessageDialog(PreferencesFrame.this, p);
				}
			});

			return p;
		}

		private Component createOtherTab() {
			// autoTestTime is admin-only. Warm-up time, communication delay, instructions screen,
			// offline ordering and PDF printing are system prefs open to everyone.
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN, SOME_RESTRICTED_TO_ADMIN_CHANGE);

			ValueModel valueModel = adminModel.getBufferedModel("autoTestTime");
			p.add(restrictAccess(BasicComponentFactory.createCheckBox(valueModel, "Automatic test date/time")));

			valueModel = systemModel.getBufferedModel("warmupSeconds");
			LabelledPanel p2 = new LabelledPanel();
			p2.add("Monitor warm-up time (in seconds)", BasicComponentFactory.createIntegerField(valueModel));

			valueModel = systemModel.getBufferedModel("commDelay");
			p2.add("USBD communication delay (in milliseconds)", BasicComponentFactory.createIntegerField(valueModel));

			valueModel = systemModel.getBufferedModel("instructionsScreen");
			GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			String msg;
			JComponent jc;
			// With one screen or none, the screen field is replaced by a note. Otherwise the label
			// shows the valid range; with three screens it reads ' (0 - 2)'.
			if (screens.length <= 1) {
				msg = "";
				JPanel p3 = new JPanel(new BorderLayout());
				p3.add(new JLabel("<html><i>Only one screen found. See 'Help' for more information."), BorderLayout.WEST);
				p3.add(Box.createVerticalStrut(25), BorderLayout.CENTER);
				jc = p3;
			} else {
				msg = " (0 - " + (screens.length - 1) + ")";
				jc = BasicComponentFactory.createIntegerField(valueModel);
			}
			p2.add("Display instructions on which screen" + msg + "?", jc);

			valueModel = systemModel.getBufferedModel("offlineOrdering");
			p.add(BasicComponentFactory.createCheckBox(valueModel, "Default to offline ordering"));

			final ValueModel adobePrintingModel = systemModel.getBufferedModel("PDFReaderPrinting");
			p.add(BasicComponentFactory.createCheckBox(adobePrintingModel, "Use PDF reader for printing"));

			p.add(p2);

			return p;
		}

		private Component createServiceTab() {

			// Built only on Windows. The service box edits a system pref open to everyone, while
			// the port edits an admin pref and is admin-only.
			Box p = new LeftBox(BoxLayout.Y_AXIS);

			addRestrictedMessage(p, SOME_RESTRICTED_TO_ADMIN, SOME_RESTRICTED_TO_ADMIN_CHANGE);

			LabelledPanel p3 = new LabelledPanel();

			final ValueModel serviceEnabledModel = systemModel.getBufferedModel("serviceEnabled");
			p.add(BasicComponentFactory.createCheckBox(serviceEnabledModel, "Enable service"));

			ValueModel valueModel = adminModel.getBufferedModel("TOPASPort");
			final JTextField portField = BasicComponentFactory.createIntegerField(valueModel);
			portField.setColumns(10);
			p3.add("T.O.V.A. PTE Activation service port", restrictAccess(portField));

			p.add(p3);

			return p;
		}

		// ----------
		// Sync interface v2 tab
		// ----------
		private Component indentedLabel(int indent, String text) {
			// Left border of indent pixels and 2 pixels below, used for continuation lines under
			// radio buttons.
			JComponent c = new JLabel(text);
			c.setBorder(BorderFactory.createEmptyBorder(0, indent, 2, 0));
			return c;
		}

		private Component createSync2Tab() {
			// Two fields edit the same buffered syncVdac: a raw integer, and a volts field whose
			// formatter converts at 50 steps per volt. Example: typing 2.5 stores
			// Math.round(125.0f) = 125, and 125 displays as 2.5.
			Box p = new LeftBox(BoxLayout.Y_AXIS);
			p.add(new JLabel("These settings control the outputs of the T.O.V.A. Synchronization Interface v2."));
			p.add(new JLabel("For more information, please see the T.O.V.A. Synchronization Interface manual."));
			p.add(Box.createVerticalStrut(10));
			{
				ValueModel valueModel = systemModel.getBufferedModel("syncVdac");
				Container p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
				p2.add(new JLabel("Vout setting: "));
				JComponent c;
				p2.add(c = BasicComponentFactory.createIntegerField(valueModel));
				c.setPreferredSize(new Dimension(40, c.getPreferredSize().height));
				p2.add(new JLabel(" = "));
				p2.add(c = BasicComponentFactory.createFormattedTextField(valueModel, new JFormattedTextField.AbstractFormatter() {
					public Object stringToValue(String text) throws ParseException {
						try {
							return new Integer(Math.round(50 * Float.parseFloat(text)));
						} catch (NumberFormatException e) {
							// Text that is not a number becomes a ParseException, which is how the
							// formatter rejects it.
							throw new ParseException(text, 0);
						}
					}

					public String valueToString(Object value) throws ParseException {
						if (value == null)
							return null;
						return Double.toString(((Integer) value).intValue() / 50.0);
					}
				}));
				c.setPreferredSize(new Dimension(40, c.getPreferredSize().height));
				p2.add(new JLabel("V"));
				p.add(p2);
			}

			p.add(Box.createVerticalStrut(10));

			{
				// syncAnalog false selects digital output and true selects analog output.
				ValueModel valueModel = systemModel.getBufferedModel("syncAnalog");
				p.add(BasicComponentFactory.createRadioButton(valueModel, Boolean.FALSE,
						"Digital output: Vout sets the digital \"high\" level of the four output bits."));
				p.add(BasicComponentFactory.createRadioButton(valueModel, Boolean.TRUE,
						"Analog output: Vout sets the maximum value of the Vout line, which is then scaled by the output bits."));
				p.add(indentedLabel(24, "This changes Vout into a single \"analog\" channel with all four bits "
						+ "represented as a voltage, from 0 to Vout."));
			}

			return p;
		}

		// ----------
		// Sync interface v3 tab
		// ----------

		private Component createSync3Tab() {
			// syncAnalog is set to false through the presentation model itself rather than a
			// buffered model. The two radio buttons then store 250 or 0 in syncVdac. At the v2
			// pane's 50 steps per volt, 250 is the 5 V of the active-high option.
			Box p = new LeftBox(BoxLayout.Y_AXIS);
			p.add(new JLabel("These settings control the outputs of the T.O.V.A. Synchronization Interface v3."));
			p.add(new JLabel("For more information, please see the T.O.V.A. Synchronization Interface manual."));
			p.add(Box.createVerticalStrut(10));
			// the v3 interface is always driven in digital mode
			systemModel.setValue("syncAnalog", Boolean.FALSE);
			{
				ValueModel valueModel = systemModel.getBufferedModel("syncVdac");
				p.add(BasicComponentFactory.createRadioButton(valueModel, new Integer(250),
						"Active high output: An active output (a high or '1' output) is raised to 5V."));
				p.add(indentedLabel(24, "Because the high signal is generating a voltage, no external voltage at Vext"));
				p.add(indentedLabel(24, "should be applied. Low or '0' outputs are actively pulled to ground."));
			}

			p.add(Box.createVerticalStrut(10));

			{
				ValueModel valueModel = systemModel.getBufferedModel("syncVdac");
				p.add(BasicComponentFactory.createRadioButton(valueModel, new Integer(0),
						"Passive high output: An active output (a high or '1' output) leaves each"));
				p.add(indentedLabel(24, "output floating. Since there is no voltage, an external voltage supply at or"));
				p.add(indentedLabel(24, "below 5V may be applied at Vext to set the output voltage. Low or '0' outputs"));
				p.add(indentedLabel(24, "are still actively pulled to ground."));
			}

			return p;
		}

	}

	private class PanelListCellRenderer extends JLabel implements ListCellRenderer<String> {
		/**
		 * One JLabel is reused for every row. Colours follow the list's selection colours. The
		 * focus border comes from the look and feel's List.focusCellHighlightBorder; otherwise a
		 * 1-pixel empty border keeps the text from shifting.
		 */
		private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public PanelListCellRenderer() {
			setOpaque(true);
			setBorder(noFocusBorder);
		}

		public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
			setText(value.toString());
			setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			return this;
		}
	}

	// ----------
	// buttons
	// ----------

	private void prefsCanceled() {
		// Flushing discards buffered edits, with the admin buffers flushed only for admins, as in
		// Save. The unbuffered subject number holder and the CustomFields changes are not touched.
		if (adminUser)
			adminModel.triggerFlush();
		prefsModel.triggerFlush();
		systemModel.triggerFlush();
	}
}
