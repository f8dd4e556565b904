/*
 * Builds the main window: a side decoration, a logo, the subject search panel in the centre, and a
 * row of buttons for status, credits, preferences, help and quit. The constructor lays out and
 * shows the frame. It then opens the database, checks the device and may run an automatic backup,
 * all on a background thread. The frame listens to its own moves, resizes and state changes so it
 * can store its geometry. As a credit listener it restyles the credits button and warns when
 * credits run low.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.db.DB;
import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.CreditListener;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.util.ApplicationSingleton;
import com.beldevia.util.Backup;
import com.beldevia.util.NotificationMonitor;
import com.beldevia.util.Platform;
import com.beldevia.util.StatusListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The main window for the program, used for selecting/creating/modifying
 * subjects, and then managing tests for that selected subject
 */

public class SubjectsFrame extends TFrame implements ComponentListener, CreditListener,
		WindowStateListener {
	private final static Logger logger = Logger.getLogger(SubjectsFrame.class);

	private SearchPanel searchPanel = null;
	/**
	 * Set by each constructor call, so getMainWindow returns the most recently built frame, or
	 * null before any is built.
	 */
	private static SubjectsFrame thisWindow;
	
	/**
	 * Shared by the credits button, getCreditsAction and orderCredits; credits() also asks it
	 * whether the credits window is already open before warning.
	 */
	private SingletonFrame creditsAction = new SingletonFrame("Credits", CreditsFrame.class);
	private JButton creditsButton;
	
	/** 
	 * If the number of credits remaining goes under this number, give a warning. 
	 */
	public static final int CREDIT_WARNING_THRESHOLD = 3; 
	
	public Action getCreditsAction() {
		return creditsAction;
	}
	
	public void orderCredits() {
		creditsAction.showWindow();
	}
	
	public static SubjectsFrame getMainWindow() {
		return thisWindow;
	}

	/**
	 * Call if the results of the subject search may have changed (a subject's
	 * name has changed, the subject has been deleted, etc) to refresh the list
	 * of subjects
	 */
	public void updateLists() {
		// Deferred to the event thread so a caller on another thread does not touch the search
		// panel's Swing components directly.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				searchPanel.updateLists();
			}
		});
	}

	public SubjectsFrame() {
		super("T.O.V.A.");
		getRootPane().setBorder(BorderFactory.createEmptyBorder());
		thisWindow = this;

		if (Platform.isMac() || Platform.isLinux()) {
			DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager()
					.addKeyEventPostProcessor(new KeyEventPostProcessor() {
						public boolean postProcessKeyEvent(KeyEvent e) {
							// On Mac and Linux, the menu shortcut key plus W closes the focused
							// window by posting a closing event to it, as its close box would. The
							// key is consumed even when no window has focus. The modifiers must
							// match exactly, so adding Shift does not trigger it.
							if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_W
									&& e.getModifiers() == Toolkit
											.getDefaultToolkit()
											.getMenuShortcutKeyMask()) {
								Window focusOwner = KeyboardFocusManager
										.getCurrentKeyboardFocusManager()
										.getFocusedWindow();
								if (focusOwner == null)
									return true;
								WindowEvent wev = new WindowEvent(focusOwner,
										WindowEvent.WINDOW_CLOSING);
								Toolkit.getDefaultToolkit().getSystemEventQueue()
										.postEvent(wev);
								return true;
							}
							return false;
						}
					});
		}

		add(new Decor(), BorderLayout.WEST);

		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());

		JPanel top = new JPanel();
		top
				.add(
						new JLabel(new ImageIcon(SubjectsFrame.class
								.getResource("tova_desktop_logo.png"))),
						BorderLayout.NORTH);
		main.add(top, BorderLayout.NORTH);

		JPanel bottom = new JPanel();
		

		StatusButton statusButton = StatusButton.get();
		bottom.add(statusButton);
		statusButton.setMnemonic(KeyEvent.VK_T);
		
		// The button is stored before this frame registers as a credit listener, because credits()
		// restyles it.
		bottom.add(creditsButton = mnemonicButton(KeyEvent.VK_C, creditsAction));
		USBDCommands.addCreditListener(this);

		bottom.add(mnemonicButton(KeyEvent.VK_P, PreferencesFrame.getAction()));
		bottom.add(mnemonicButton(KeyEvent.VK_H, new SingletonFrame("Help",
				HelpFrame.class)));
		bottom.add(mnemonicButton(KeyEvent.VK_Q, new AbstractAction("Quit") {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		}));
		main.add(bottom, BorderLayout.SOUTH);

		main.add(searchPanel = new SearchPanel(), BorderLayout.CENTER);

		add(main, BorderLayout.CENTER);

		add(Box.createRigidArea(new Dimension(10, 0)), BorderLayout.EAST);

		// Closing the main window ends the program, as the Quit button does.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		setPreferredSize(new Dimension(960, 550));
		pack();
		// Applied after pack, so the saved size and position from preferences override the packed
		// preferred size.
		Prefs.getPrefs().getMainWindowGeometry(this);
		setVisible(true);
		// From here on, each move, resize and window-state change writes the current geometry back
		// to preferences.
		addComponentListener(this);
		addWindowStateListener(this);

		// open database off the event's thread
		final AdminPrefs prefs = AdminPrefs.getPrefs();

		new Thread("database-loader") {
			@Override
			public void run() {
				// The database opens off the event thread, with a progress dialog. The path is the
				// shared path when the admin preferences say the database is shared; otherwise it
				// is this user's separate path.
				DB.initForStartup(new OpenDBProgressDialog(SubjectsFrame.this),
						prefs.isSharedDB() ? prefs.getSharedDBPath() : Prefs
								.getPrefs().getSeparateDBPath());

				try {
					// A missing device is ignored here, and any other failure from the check is
					// shown in an error dialog. In both cases the backup step below still runs.
					CheckForSession.checkUSBD();
				} catch (USBDDeviceMissingException e) {
				} catch (Exception e) {
					new ErrorDialog(e);
				}

				// if application is opening a T.O.V.A. file, don't open a
				// backup window too
				if (!ApplicationSingleton.importThisFile()
						&& Backup.isTimeForBackup()) {
					Backup.doAutoBackup();
				}
			}
		}.start();

		// When urgent notifications are reported, display the notification
		// viewer once
		final NotificationMonitor notes = NotificationMonitor.getNotifications();
		// The observer removes itself on the first update that finds an urgent notification, so
		// this path opens the viewer at most once.
		notes.addObserver(new StatusListener() {
			public void update(Observable obs, Object obj) {
				if (notes.hasUrgent()) {
					notes.deleteObserver(this);
					NotificationsViewer.show(0);
				}
			}
		});

		// See if there have been any recent updates, and, if appropriate, show
		// the PTE
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			
				StatusWindow.get(); // initialize StatusWindow
				
				// The PTE pane is shown only when there is a new update and the launch option is
				// set to PTE.
				if (UI.isNewUpdate()) {
					if (SystemPrefs.get().getLaunchOption() == SystemPrefs.LaunchOption.PTE){
						StatusWindow.showPaneInWindow(StatusWindow.PTE);
					}
				}
			}
		});
	}

	private static JButton mnemonicButton(int vk, Action action) {
		JButton button = new JButton(action);
		// Mnemonics are set on every platform except Mac.
		if (!Platform.isMac()) {
			button.setMnemonic(vk);
		}
		return button;
	}

	/**
	 * The geometry is stored on each resize and move, without waiting for the window to close.
	 */
	public void componentResized(ComponentEvent e) {
		Prefs.getPrefs().setMainWindowGeometry(this);

	}

	public void componentMoved(ComponentEvent e) {
		Prefs.getPrefs().setMainWindowGeometry(this);

	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void windowStateChanged(WindowEvent e) {
		Prefs.getPrefs().setMainWindowGeometry(this);
	}

	// last known number of credits, used when credits are spent
	private static int lastCredits = -1;

	private static boolean showingCreditWarning = false;
	private static boolean showedCreditWarning = false;

	/**
	 * Restyles the credits button from the new count and may queue a warning. With 5 credits the
	 * button reads a black, plain "Credits (5)" and no warning is given. With 2 it turns red and
	 * the warning says "only 2". With 0 or less it reads a bold red "Credits (0)!" and the warning
	 * says "no".
	 */
	public void credits(int credits) {
		String name = "Credits" + " (" + Integer.toString(credits) + ")";
		
		Color color = Color.BLACK;
		int fontStyle = Font.PLAIN;
		
		String amount;
		
		if (credits <= 0) {
			name += "!";
			color = Color.RED;
			fontStyle = Font.BOLD;
			amount = "no";
		} else if (credits <= CREDIT_WARNING_THRESHOLD) {
			color = Color.RED;
			amount = "only " + credits;
		} else {
			amount = null;
		}
		
		Font currentFont = creditsButton.getFont();
		creditsButton.setFont(new Font(currentFont.getName(), fontStyle, currentFont.getSize()));
		creditsButton.setForeground(color);
		creditsButton.setText(name);

		// A warning is queued only if the count is low, no warning is on screen and the credits
		// window is closed. It also needs either no earlier warning or no credits left. So a low
		// balance warns once, but a zero balance can warn again each time it is reported.
		if (amount != null && !showingCreditWarning && !creditsAction.isWindowShown() && (!showedCreditWarning || credits <= 0)) {
			final String[] buttons = {"Order credits", "Cancel"};
			// Set before the dialog is queued, so updates that arrive while it waits or shows do
			// not stack a second dialog. It is cleared once the user answers.
			showingCreditWarning = true;
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				int choice = JOptionPane.showOptionDialog(null,
						"You have " + amount + " test credit" 
						+ (credits == 1 ? "" : "s") + " remaining. "
						+ "You will not be able to administer tests without test credits.",
						"Warning!", 						
						JOptionPane.YES_NO_OPTION,					// option type
						JOptionPane.WARNING_MESSAGE,	// message type
						null, // icon
						buttons,
						"Order credits");
				showingCreditWarning  = false;
				// Choosing "Order credits" (index 0) opens the credits window.
				if (choice == 0) orderCredits();
			}});
			showedCreditWarning = true;
		}

		// Remembered so spend can compute the new count without asking the device.
		lastCredits = credits;
	}

	/** Update the credit display after credits have been spent */
	public void spend(int credits) {
		// Only a known positive count is adjusted. With 5 remembered, spend(1) calls credits(4);
		// while the count is -1 or 0 the call does nothing.
		if (lastCredits > 0)
			credits(lastCredits -credits);

	}

	/**
	 * Later spend calls are ignored until credits() reports a fresh count.
	 */
	public static void resetCreditCount() {
		lastCredits = -1;
	}

}
