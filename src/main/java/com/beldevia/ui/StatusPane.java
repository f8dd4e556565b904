/*
 * Abstract base for the panels shown as tabs in the status window. It builds a center area holding
 * an HTML label, with a subclass-specific area below it, and a vertical column of Refresh,
 * Preferences, Help and Close buttons on the right. Each pane keeps its own Status. Every
 * setStatus asks StatusWindow to recompute tab icons and the worst status. Subclasses supply
 * refresh, which both the Refresh button and the window call, and the window assigns the tab index
 * when it adds the tab.
 */
package com.beldevia.ui;

import com.beldevia.util.StatusListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Generic status pane object for use in the status window's tabs
 * 
 *
 */
public abstract class StatusPane extends JPanel implements StatusListener
{
	/**
	 * Label whose text is always treated as HTML, so messages can use tags such as <br> and the
	 * red bold markup below.
	 */
	class StatusLabel extends JLabel
	{
		StatusLabel(String caption)
		{
			// JLabel's constructor calls setText, so the overridden method below also prefixes the
			// initial caption.
			super(caption, SwingConstants.CENTER);
			setPreferredSize(new Dimension(400, 100));
		}

		StatusLabel()
		{
			this("");
		}

		@Override
		public void setText(String str)
		{
			// Callers pass bare markup; adding "<html>" here makes Swing render it instead of
			// showing the tags.
			super.setText("<html>" + str);
		}
	}

	protected static final Icon SETTINGS = new ImageIcon(StatusPane.class.getResource("Document Settings 16 h p.png"));
	protected static final Icon REFRESH = new ImageIcon(StatusPane.class.getResource("Refresh 16 h p8.png"));
	protected static final Icon HELP = new ImageIcon(StatusPane.class.getResource("Help Blue 16 h p8.png"));
	/**
	 * Resolved against NotificationsPane, which is in this same package, so the lookup location is
	 * the same.
	 */
	protected static final Icon CLOSE = new ImageIcon(NotificationsPane.class.getResource("Close X Red 16 h p8.png"));
	private static final Logger logger = Logger.getLogger(StatusPane.class);

	public static final String BOLD_START = "<font color=red><b>";
	public static final String BOLD_END = "</b></font>";

	// this is where individual panes store their information
	private StatusListener.Status status;
	/**
	 * Holds a StatusLabel, so setStatusText goes through the HTML prefixing.
	 */
	protected JLabel statusText = new StatusLabel();
	private final String title;
	protected final JButton helpButton;
	protected final JButton refreshButton;
	protected final JButton settingsButton;
	protected final JButton closeButton;
	protected final JPanel mainPanel = new JPanel(new BorderLayout());
	protected final Box specificButtons = Box.createHorizontalBox();
	/**
	 * Stays 0 until the window calls setTabIndex when adding the tab.
	 */
	private int tabIndex;

	public StatusPane(String title)
	{
		this(title, null);
	}

	/**
	 * prefsPane is final because the Preferences action captures it; the one-argument constructor
	 * passes null.
	 */
	public StatusPane(String title, final String prefsPane)
	{
		this.title = title;
		setLayout(new BorderLayout(5, 5));
		// Every pane starts as OUT_OF_ORDER until its subclass reports a real state.
		setStatus(StatusListener.Status.OUT_OF_ORDER);

		// The key matches the one StatusWindow sets when this tab is selected.
		helpButton = new HelpButton("StatusPane_" + title, HELP);

		refreshButton = new JButton(new AbstractAction("Refresh", REFRESH)
		{
			public void actionPerformed(ActionEvent arg0)
			{
				refresh();
			}
		});
		refreshButton.setToolTipText("Recheck the status");
		refreshButton.setMnemonic(KeyEvent.VK_R);

		settingsButton = new JButton(new AbstractAction("Preferences", SETTINGS)
		{
			public void actionPerformed(ActionEvent arg0)
			{
				PreferencesFrame.getAction().showWindow();
				PreferencesFrame.selectAPane(prefsPane);
			}
		});
		settingsButton.setToolTipText("Settings for this category");
		settingsButton.setMnemonic(KeyEvent.VK_P);

		closeButton = new JButton(new AbstractAction("Close", CLOSE)
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				StatusWindow.close();
			}
		});
		closeButton.setToolTipText("Close the status window");
		closeButton.setMnemonic(KeyEvent.VK_C);

		Box standardButtonPanel = Box.createVerticalBox();
		standardButtonPanel.add(refreshButton);
		standardButtonPanel.add(settingsButton);
		standardButtonPanel.add(helpButton);
		standardButtonPanel.add(closeButton);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(standardButtonPanel, BorderLayout.EAST);
		add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(statusText, BorderLayout.CENTER);
		mainPanel.add(specificButtons, BorderLayout.SOUTH);
	}

	public String getTitle()
	{
		return title;
	}

	public int getTabIndex()
	{
		return tabIndex;
	}

	public void setTabIndex(int index)
	{
		tabIndex = index;
	}

	public void setStatus(StatusListener.Status s)
	{
		logger.debug("'" + title + "' pane is now '" + s.toString() + "'.");
		status = s;
		// Each change schedules a recompute of all tab icons and the worst status.
		StatusWindow.updateIcons();
	}

	public StatusListener.Status getStatus()
	{
		return status;
	}

	public String getPriority()
	{
		// Pads the priority to three characters before the title, so priority 5 for "Service"
		// gives "  5Service" and string order follows priority, then title.
		return String.format("%3d%s", status.getPriority(), title);
	}

	/**
	 * Abstract method so implementing classes must implement it These are
	 * called to recheck the status
	 */
	abstract public void refresh();

	/**
	 * Sets the label to display the correct information This will be used by
	 * the status pane for any messages it may want to display
	 * 
	 * @param s
	 *          the message to display
	 */
	public void setStatusText(String s)
	{
		statusText.setText(s);
	}
}
