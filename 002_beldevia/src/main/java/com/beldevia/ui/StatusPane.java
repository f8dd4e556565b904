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

import org.apache.log4j.Logger;

/** Represents an individual pane in the status window. */
@SuppressWarnings("serial") 
public abstract class StatusPane extends JPanel implements StatusListener {

	/**
	 * Prefixes every text with "<html>" so Swing renders it as HTML. Callers pass fragments that
	 * use <br> and BOLD_START/BOLD_END without an html tag.
	 */
	class StatusLabel extends JLabel {
		/**
		 * Create a StatusLabel with the appropriate alignment, size, etc.
		 * @param caption initial text of the label
		 */
		StatusLabel(String caption) {
			super(caption, JLabel.CENTER);
			setPreferredSize(new Dimension(400, 100));
		}
		
		StatusLabel() {
			this("");
		}
		
		public void setText(String text) {
			super.setText("<html>" + text);
		}
	}

	/**
	 * Loaded from files beside this class. ImageIcon needs a non-null URL, so a missing file stops
	 * this class from loading.
	 */
	protected static final Icon SETTINGS = new ImageIcon(
			StatusPane.class.getResource("Document Settings 16 h p.png"));
	protected static final Icon REFRESH = new ImageIcon(
			StatusPane.class.getResource("Refresh 16 h p8.png"));
	protected static final Icon HELP = new ImageIcon(
			StatusPane.class.getResource("Help Blue 16 h p8.png"));
	protected static final Icon CLOSE = new ImageIcon(
			NotificationsPane.class.getResource("Close X Red 16 h p8.png")
	);

	/** Logging for the windows status. */ 
	private static final Logger logger = Logger.getLogger(StatusPane.class); 

	/** Markup for highlighting text in status messages. */
	public static final String BOLD_START = "<font color=red><b>";
	public static final String BOLD_END = "</b></font>";

	/** The {@link Status} currently displayed as the pane's status visual indicator. */
	private Status status;

	/** A descriptive {@link javax.swing.JLabel} containing the text message describing the
	 *  status of the pane. */
	protected JLabel statusText = new StatusLabel();

	/** The title of the {@code StatusPane}. Also the label for the status tab display. */
	private final String title;
	
	// standard buttons for all status panes
	protected final JButton helpButton;
	protected final JButton refreshButton;
	protected final JButton settingsButton;
	protected final JButton closeButton;

	/** Main panel for adding text, etc. */
	protected final JPanel mainPanel = new JPanel(new BorderLayout());
	/** Box for specific add-on buttons, checkboxes, etc. */
	protected final Box specificButtons = Box.createHorizontalBox();

	/** Index assigned to this tab in the JTabbedPane that's the status window */
	private int tabIndex;

	/**
	 * Create a new StatusPane.
	 * @param title appears on status window tab and in help keys, so use something sane
	 */
	public StatusPane(String title) {
		this(title, null);
	}

	/**
	 * Create a new StatusPane.
	 * @param title appears on status window tab and in help keys, so use something sane
	 * @param pane Preferences pane associated with this pane
	 */
	public StatusPane(String title, PreferencesFrame.PrefsPanes pane) {
		this.title = title;
		this.setLayout(new BorderLayout(5, 5));
		// Runs before the buttons exist and before any subclass fields are initialised. setStatus
		// also triggers StatusWindow.updateIcons, so every new pane starts as OUT_OF_ORDER in the
		// window.
		setStatus(Status.OUT_OF_ORDER);

		// Help Button 
		helpButton = new HelpButton("StatusPane_"+title, HELP);

		// Refresh Button 
		refreshButton = new JButton(new AbstractAction("Refresh", REFRESH) {
			public void actionPerformed(ActionEvent arg0) {
				refresh();
			}
		});
		refreshButton.setToolTipText("Recheck the status");
		refreshButton.setMnemonic(KeyEvent.VK_R);

		// Settings button 
		settingsButton = new JButton(new AbstractAction("Preferences", SETTINGS) {
			public void actionPerformed(ActionEvent arg0) {
				PreferencesFrame.getAction().showWindow();
				// pane is null for panes built with the title-only constructor.
				PreferencesFrame.selectAPane(pane);
			}
		});
		settingsButton.setToolTipText("Settings for this category");
		settingsButton.setMnemonic(KeyEvent.VK_P);

		// Close button 
		closeButton = new JButton(new AbstractAction("Close", CLOSE) {
			public void actionPerformed(ActionEvent arg0) {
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

		mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		add(standardButtonPanel, BorderLayout.EAST);
		add(mainPanel, BorderLayout.CENTER);
		// statusText fills the centre and specificButtons the bottom of mainPanel. Subclasses add
		// their own widgets to mainPanel.
		mainPanel.add(statusText, BorderLayout.CENTER);
		mainPanel.add(specificButtons, BorderLayout.SOUTH);
	}

	public String getTitle() {
		return title;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int index) {
		tabIndex = index;
	}

	/** 
	 * Assign this pane a status and update the pane accordingly. The status should 
	 * indicate whether something here requires operator attention or not.
	 * @param s new status of pane
	 */
	public void setStatus(Status s) {
		// s must not be null, because toString() is called on it.
		logger.debug("'"+title+"' pane is now '"+s.toString()+"'.");
		status = s;
		StatusWindow.updateIcons();
	}

	/** 
	 * Return the status of the pane. 
	 * @return the current status of this pane (GOOD, WARNING, ERROR, etc.)
	 */
	public Status getStatus() {
		return status;
	}

	/** 
	 * The priority string is used to determine the order in which a defect should be shown to 
	 * the user. It consists of the status priority number, padded to three characters,
	 * followed by the pane title.
	 * @return a string containing the priority level and alphabetic readiness status name
	 */
	public String getPriority() {
		// %3d pads with spaces on the left, so priorities up to 999 sort as strings in numeric
		// order. For example, priority 5 on "Service" gives "  5Service", which sorts before "
		// 12Backup".
		return String.format("%3d%s", status.getPriority(), title);
	}

	/**
	 * Update the readiness status of the window pane. This is called, for example, when
	 * the user first opens the status panel, and when the user clicks the refresh button.
	 */
	public abstract void refresh();

	/**
	 * Set the text notification message displayed by the status pane.
	 *
	 * @param s The notification
	 */
	public void setStatusText(String s) {
		// call the sub-setter defined in the StatusLabel inner class
		statusText.setText(s);
	}	
}
