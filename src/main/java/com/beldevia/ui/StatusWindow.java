package com.beldevia.ui;

import com.beldevia.util.Platform;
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

/**
 * Displays information about the status of the current state of the TOVA
 * application Centralized location for checking information
 * 
 * 
 */
public class StatusWindow extends TFrame
{

	private static final Logger logger = Logger.getLogger(StatusWindow.class);

	/**
	 * Set once by flagStartupProblem; nothing here clears it.
	 */
	private static boolean loadOnStartup = false;

	public static void flagStartupProblem()
	{
		loadOnStartup = true;
	}

	public static boolean loadOnStartup()
	{
		return loadOnStartup;
	}

	private static JTabbedPane tabs = null;
	/**
	 * StatusButton observes this object to pick its icon.
	 */
	public static WorstStatus worst = new WorstStatus();
	/**
	 * A pane's position in this list equals its tab index, because addStatusTab adds both in the
	 * same order. updateIcons and the help key rely on that.
	 */
	public static ArrayList<StatusPane> statusPanes = new ArrayList<StatusPane>();

	public static StatusPane CREDITS = null;
	public static StatusPane NOTIFICATIONS = null;
	public static StatusPane PTE = null;
	public static StatusPane SERVICE = null;
	public static StatusPane UPDATES = null;

	private static StatusWindow thisWindow = null;

	public static void close()
	{
		if (thisWindow != null)
			thisWindow.setVisible(false);
	}

	public static boolean isWindowVisible()
	{
		if (thisWindow != null && thisWindow.isVisible())
			return true;
		return false;
	}

	/**
	 * @return main Status Window object
	 */
	public static StatusWindow get()
	{
		if (thisWindow == null)
			thisWindow = new StatusWindow();
		return thisWindow;
	}

	/**
	 * Show the pane as selected tab
	 * If the pane is null, then show window but as-is
	 * If window is hidden, then show it
	 */
	public static StatusWindow showPaneInWindow(StatusPane p)
	{
		thisWindow = StatusWindow.get();
		thisWindow.setVisible(true, p);
		return thisWindow;
	}

	public StatusWindow()
	{
		super("Status");

		// Assigned here as well as in get(), so the most recently constructed window becomes the
		// shared one.
		thisWindow = this;
		setLayout(new BorderLayout());

		Box topButtons = Box.createHorizontalBox();

		tabs = new JTabbedPane();

		addStatusTab(CREDITS = new DeviceStatusPane(), "Readiness of the T.O.V.A. USB device for testing", KeyEvent.VK_E);
		addStatusTab(NOTIFICATIONS = new NotificationsPane(), "Important notifications from Acme Labs", KeyEvent.VK_N);
		addStatusTab(PTE = new PTEStatusPane(), "Last run version of the Precision Test Environment", KeyEvent.VK_T);
		// SERVICE stays null off Windows, and UPDATES stays null on Linux. Callers must check
		// before use.
		if (Platform.isWindows())
			addStatusTab(SERVICE = new ServiceStatusPane(), "The T.O.V.A. Windows service", KeyEvent.VK_S);

		// the 'Updates' tab is not shown on Linux
		if (!Platform.isLinux())
			addStatusTab(UPDATES = new UpdateStatusPane(), "Available software updates for the T.O.V.A.", KeyEvent.VK_U);

		// sets the help key of the status window and uses this to access appropriate help
		tabs.addChangeListener(new ChangeListener()
		{
			/**
			 * Sets initial help key
			 */
			{
				// Runs when the listener is created, after the tabs above exist, so a tab is
				// already selected.
				updateHelpKey();
			}

			protected void updateHelpKey()
			{
				setHelpKey("StatusPane_" + statusPanes.get(tabs.getSelectedIndex()).getTitle());
			}

			/**
			 * When tabs are changed, then update the help key
			 */
			public void stateChanged(ChangeEvent e)
			{
				updateHelpKey();
			}
		});

		add(topButtons, BorderLayout.NORTH);
		add(tabs, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
	}

	public static void updateIcons()
	{
		if (statusPanes == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// A lower priority number is worse. Ties keep the lower tab index. For example,
				// priorities [3,1,1] give the second pane's status and index 1.
				StatusListener.Status s = StatusListener.Status.ALL_GOOD;
				int index = 0;
				for (StatusPane p : statusPanes)
				{
					// get the tab index so that updates work properly
					int i = p.getTabIndex();
					// load status information
					StatusListener.Status paneStatus = p.getStatus();
					// update window icon for tab
					if (i >= 0)
						tabs.setIconAt(i, paneStatus.getIcon());
					// if this tab has a worse priority then set it
					if (p.getStatus().getPriority() < s.getPriority())
					{
						s = paneStatus;
						index = i;
					} else
						// if the priorities are the same take the lower index
						if (paneStatus.getPriority() == s.getPriority())
						{
							index = index < i ? index : i;
						}
				}
				// index is a tab index, used here as a list position.
				worst.setWorstStatus(s, statusPanes.get(index));
			}
		});
	}

	/**
	 * Display the status window, and select particular tab
	 */
	public void setVisible(boolean toVisible, StatusPane showPane)
	{
		// if it will be become visible, refresh the contents of panes
		if (toVisible)
		{
			// Panes are rechecked before every showing, not only on the first one.
			refreshAllPanes();
			updateIcons();
			if (showPane != null)
				tabs.setSelectedIndex(showPane.getTabIndex());
			pack();
			// Recentred after pack because the size may have changed.
			setLocationRelativeTo(null);
		}
		super.setVisible(toVisible);
	}

	/**
	 * Refreshes all status panes.
	 */
	public static void refreshAllPanes()
	{
		for (StatusPane p : statusPanes)
		{
			logger.info("Adding pane '" + p.getTitle() + "'");
			p.refresh();
		}
	}

	private void addStatusTab(StatusPane p, String tip, int key)
	{
		// The icon reflects the status at the time the tab is added; updateIcons changes it later.
		tabs.addTab(p.getTitle(), p.getStatus().getIcon(), p, tip);
		int i = tabs.getTabCount() - 1;
		p.setTabIndex(i);
		tabs.setMnemonicAt(i, key);
		statusPanes.add(p);
	}
}
