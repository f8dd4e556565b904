package com.beldevia.ui;

import com.beldevia.util.StatusListener;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

@SuppressWarnings("serial") 
public class StatusWindow extends com.beldevia.ui.TFrame {
	private static final Logger logger = Logger.getLogger(StatusWindow.class);
	
	/** True if a startup problem was flagged, so the status window should be shown on startup. */
	private static boolean loadOnStartup = false;
	
	/** Tell the status window that a problem occurred at startup, so it
	 * should be displayed automatically.
	 */
	public static void flagStartupProblem() {
		loadOnStartup = true;
	}
	
	/** True if a startup problem was flagged, so the status window should be shown on startup. */
	public static boolean loadOnStartup() {
		return loadOnStartup;
	} 
	
	/** The JTabbedPane that lets different status panes be displayed or edited */
	private static JTabbedPane tabs = null;
	
	/** Reference to the worst-status object and its listeners. */
	public static WorstStatus worst = new WorstStatus();


	/**
	 * Panes are appended in the order their tabs are added, so a pane's list index equals its tab
	 * index. updateIcons and the help-key listener rely on this.
	 */
	public static ArrayList<StatusPane> statusPanes = new ArrayList<>();
	public static StatusPane BACKUP = null;
	public static StatusPane CREDITS = null;
	public static StatusPane NOTIFICATIONS = null;
	public static StatusPane PTE = null;
	public static StatusPane SERVICE = null;
	public static StatusPane UPDATES = null;

	/** The status window (we only want one instance of it) */
 	private static StatusWindow thisWindow = null;
 	
	/**
	 * Closes the {@code StatusWindow}.
	 */
	public static void close() {
		if (thisWindow != null)
			thisWindow.setVisible(false);
	}

	/**
	 * Indicates whether the status window is being shown.
	 * @return True if the window is being shown, otherwise False
	 */
	public static boolean isWindowVisible() {
		if (thisWindow != null && thisWindow.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

 	/**
 	 * Creates the window on first use. Later calls return the same instance.
 	 */
 	public static StatusWindow get() {
 		if (thisWindow == null)
 			thisWindow = new StatusWindow();
 		return thisWindow;
 	}
 	
 	public static StatusWindow showPaneInWindow(StatusPane p) {
 		thisWindow = get(); 
		thisWindow.setVisible(true, p);
		return thisWindow;
 	}
 	
	public StatusWindow() {
		super("Status");
		// Also assigned here, so a window built directly with new becomes the one get() returns.
		thisWindow = this;
		setLayout(new BorderLayout());
		Box topButtons = Box.createHorizontalBox();
		tabs = new JTabbedPane();
		
		// Backup status panel
		addStatusTab(BACKUP = new BackupStatusPane(), 
					 "Status of database backup", KeyEvent.VK_B);
 		
		// Device (credits) status panel
		addStatusTab(CREDITS = new DeviceStatusPane(), 
					 "Readiness of the T.O.V.A. USB device for testing", KeyEvent.VK_E);
 		
		// Notices status panel
		addStatusTab(NOTIFICATIONS = new NotificationsPane(), 
					 "Important notifications from Acme Labs", KeyEvent.VK_N);
 		
		// PTE status panel
		addStatusTab(PTE = new PTEStatusPane(), 
					 "Last run version of the Precision Test Environment", KeyEvent.VK_T);

		// Service status panel
		if (com.beldevia.util.Platform.isWindows()) {
			// SERVICE stays null except on Windows, and UPDATES stays null on Linux, so users of
			// these fields must check for null.
			addStatusTab(SERVICE = new ServiceStatusPane(), 
					"The T.O.V.A. Windows service", KeyEvent.VK_S);
		}

		// update status panel
		if (!com.beldevia.util.Platform.isLinux()) {
			addStatusTab(UPDATES = new UpdateStatusPane(), 
					"Available software updates for the T.O.V.A.", KeyEvent.VK_U);
		}
 		
 		/**
		 * Sets it up to respond when the user clicks on a new tab.
		 */
		tabs.addChangeListener(new ChangeListener() {
			{
				// Sets the help key for the initially selected tab when the listener is created.
				// This needs at least one tab, which the four panes added above always provide.
				updateHelpKey();
			}
			protected void updateHelpKey() {
				setHelpKey("StatusPane_"+
						statusPanes.get(tabs.getSelectedIndex()).getTitle());
			}
        	public void stateChanged(ChangeEvent e) {
				updateHelpKey();
        	}
        });
		
 		add(topButtons, BorderLayout.NORTH);
 		add(tabs, BorderLayout.CENTER);

 		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
}
	
	/**
	 * Set the color and icon of the tab to its current status 
	 * and update the icon of the status button.
	 */
	public static void updateIcons() {
		if (statusPanes == null)
			return;
		// Touches tabs, so the work runs on the event dispatch thread. This method may be called
		// from any thread, including pane constructors.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A lower priority number means worse. A pane replaces the current worst only with
				// a strictly lower number, and ties keep the smaller tab index. For example, ERROR
				// panes at tabs 1 and 3 report tab 1.
				StatusListener.Status s = StatusListener.Status.ALL_GOOD;
				int index = 0;
				for (StatusPane p : statusPanes) {
					int i = p.getTabIndex();
					StatusListener.Status ps = p.getStatus();
					// A pane with a negative tab index gets no tab icon but still counts toward
					// the worst status.
					if (i >= 0)
						tabs.setIconAt(i, ps.getIcon());
					if (p.getStatus().getPriority() < s.getPriority()) {
						s = ps;
						index = i;
					}
					else if (ps.getPriority() == s.getPriority())
						index = (index < i) ? index : i;
				}
				worst.setWorstStatus(s, statusPanes.get(index));
			}
		});
	}

	/**
	 * Show or close the StatusWindow.
	 * @param toVisible If true, show the window. If false, close it. 
	 * @param showPane StatusPane to be visible when the window is opened
	 */
	public void setVisible(boolean toVisible, StatusPane showPane) {
		if (toVisible) {
			// Panes are refreshed and icons recomputed before pack(), so the window opens sized to
			// the current texts.
			refreshAllPanes();
			updateIcons();
			if (showPane != null)
				tabs.setSelectedIndex(showPane.getTabIndex());
			pack();
			setLocationRelativeTo(null);
		}
		super.setVisible(toVisible);
	}

	/**
	 * Refresh every status pane in the StatusWindow.
	 */
	public static void refreshAllPanes() {
		for (StatusPane p : statusPanes) {
			logger.info("Adding pane '" + p.getTitle() + "'");
			p.refresh();
		}
	}
 
	/** 
	 * Add a status pane to this window.
	 * @param p StatusPane to add 
	 * @param tip tooltip to display for the tab in the JTabbedPane 
	 * @param key mnemonic key used to select this tab
	 */
	private void addStatusTab(StatusPane p, String tip, int key) {
		tabs.addTab(p.getTitle(), p.getStatus().getIcon(), p, tip);
		// The new tab is always last, so its index is the count minus one. That index is stored
		// for updateIcons and showPaneInWindow.
		int i = tabs.getTabCount() - 1;
		p.setTabIndex(i);
		tabs.setMnemonicAt(i, key);
		statusPanes.add(p);
	}
}
