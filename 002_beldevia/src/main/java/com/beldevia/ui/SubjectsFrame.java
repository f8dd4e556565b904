/*
 * Builds the main window: a side panel, a logo, a search panel and a row of buttons for import,
 * help, preferences, credits, updates (not on Linux) and quit. A static reference to the last
 * built frame lets other code reach it, and static update flags drive the Updates button and the
 * download panel through updateStatusBarState. Credit counts arrive through the CreditListener
 * callbacks, which relabel the Credits button and may raise a warning dialog. The window's
 * geometry is restored from Prefs before it is shown and saved on every move, resize or state
 * change. A background thread opens the database, then checks the device for a session and imports
 * a pending file.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.db.DB;
import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.CreditListener;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.util.ApplicationSingleton;
import com.beldevia.util.DownloadUpdate;
import com.beldevia.util.Platform;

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
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SubjectsFrame extends TFrame implements ComponentListener, CreditListener, WindowStateListener {
	
	/**
	 * Set in the constructor and returned by getMainWindow; null until a frame has been built.
	 */
	private static SubjectsFrame thisWindow;
	
	public void orderCredits() {
		creditsAction.showWindow();
	}

	public void showPreferences() {
		preferencesAction.showWindow();
	}	
	
	public static SubjectsFrame getMainWindow() {
		return thisWindow;
	}

	private SingletonFrame creditsAction, preferencesAction;
	private JButton creditsButton;
	/**
	 * Static so the static update methods can reach it; it stays null on Linux, where no Updates
	 * button is made, so updateStatusBarState does nothing there.
	 */
	private static JButton updatesButton;
	/**
	 * Fetched once when the class loads; if null it is not added to the frame and
	 * updateStatusBarState does nothing.
	 */
	private static DownloadUpdate statusBar = DownloadUpdate.getUpdatePanel();
	private static boolean isUpdateAvailable = false; 
	private static boolean isStatusBarVisible = false;

	/**
	 * The threshold of how few credits remaining will trigger the credit warning.
	 */
	public static final int CREDIT_WARNING_THRESHOLD = 3;
	
	public SubjectsFrame() {
		super("T.O.V.A.");
		
		getRootPane().setBorder(BorderFactory.createEmptyBorder());
		
		thisWindow = this;
		
		if (Platform.isMac() || Platform.isLinux()) {
			
			// The menu-shortcut W key combination is consumed here and turned into a
			// WINDOW_CLOSING event for the focused window.
			DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(
			    new KeyEventPostProcessor() {
			      public boolean postProcessKeyEvent(KeyEvent e) {
			        // Only presses of W go further; returning false leaves every other event to
			        // normal processing.
			        if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_W) return false;
			        // The modifiers must equal the menu shortcut mask exactly, so holding Shift or
			        // another extra key leaves the event alone.
			        if (e.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) return false;
			        Window focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
			        // With no focused window the event is still reported as handled, so nothing
			        // else sees it.
			        if (focusOwner == null) return true;
			        WindowEvent wev = new WindowEvent(focusOwner, WindowEvent.WINDOW_CLOSING);
			        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
			        return true;
			      }
			    }
			);
		}
		
		Decor decor = new Decor();
		add(decor, BorderLayout.WEST);
		
		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());
		
		JPanel top = new JPanel();
		top.add(new JLabel(new ImageIcon(SubjectsFrame.class.getResource("tova_desktop_logo.png"))), BorderLayout.NORTH);
		main.add(top, BorderLayout.NORTH);

		JPanel bottom = new JPanel();
		bottom.add(mnemonicButton(KeyEvent.VK_I,new ImportAction("Import...")));
		
		bottom.add(mnemonicButton(KeyEvent.VK_H,new SingletonFrame("Help",HelpFrame.class)));
		// Kept in fields so showPreferences and orderCredits open the same singleton windows as
		// the buttons.
		preferencesAction = new SingletonFrame("Preferences",PreferencesFrame.class);
		bottom.add(mnemonicButton(KeyEvent.VK_P, preferencesAction));
		creditsAction = new SingletonFrame("Credits",CreditsFrame.class);
		creditsButton = mnemonicButton(KeyEvent.VK_C,creditsAction);
		bottom.add(creditsButton);
		
		// From here on credits() may be called, so creditsButton and creditsAction must already
		// exist.
		USBDCommands.addCreditListener(this);
		
		if(!Platform.isLinux())
		{
			updatesButton = new JButton("Updates");
			if(!Platform.isMac())
			{
				updatesButton.setMnemonic(KeyEvent.VK_A);
			}
			bottom.add(updatesButton);
			updatesButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					setStatusBarVisible(true);
				}
			});
			// Puts the button and panel into the hidden, unhighlighted state before the panel is
			// added.
			setStatusBarVisible(false);
			if(statusBar != null)
			{
				add(statusBar, BorderLayout.SOUTH);
			}
		}
		bottom.add(mnemonicButton(KeyEvent.VK_Q, new AbstractAction("Quit") {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		}));
		
		main.add(bottom, BorderLayout.SOUTH);
		
		main.add(new SearchPanel(), BorderLayout.CENTER);
		add(main, BorderLayout.CENTER);
		
		add(Box.createRigidArea(new Dimension(10,0)), BorderLayout.EAST);
		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setPreferredSize(new Dimension(800,550));
		pack();		
		// The restore comes after pack, so a stored geometry overrides the 800 by 550 preferred
		// size.
		Prefs.getPrefs().getMainWindowGeometry(this);
		setVisible(true);
		// From here on, each geometry change is written back through Prefs.
		addComponentListener(this);
		addWindowStateListener(this);

		final AdminPrefs prefs = AdminPrefs.getPrefs();

		// Opens the database, checks the device for a session and imports any pending file
		// on a background thread.
		new Thread("database-loader") {
			public void run() {
				// The database path depends on the admin setting: the SHARED type uses the custom
				// shared path, and any other type uses the user's private path.
				DB.init(
					new OpenDBProgressDialog(SubjectsFrame.this),
					prefs.getDatabaseType() == AdminPrefs.DatabaseType.SHARED ? 
						prefs.getCustomSharedDBPath() :
						Prefs.getPrefs().getCustomPrivateDBPath()
				);
				try {
					// Runs only after DB.init returns. A missing device is ignored silently, other
					// exceptions are shown in an ErrorDialog, and the file import follows either
					// way.
					CheckForSession.checkUSBD();
				} catch (USBDDeviceMissingException e) { // don't complain, this is expected
				} catch (Exception e) { new ErrorDialog(e); }
				ApplicationSingleton.importThisFile();
			}
		}.start();
	}

	/**
	 * The mnemonic is set on every platform except Mac.
	 */
	private static JButton mnemonicButton(int vk, Action action) {
		JButton b = new JButton(action);
		if(!Platform.isMac())
		{
			b.setMnemonic(vk);
		}
		return b;
	}

	/**
	 * Updates the state of the statusbar
	 * if an update is available and the user has not
	 * clicked the button to start considering upgradation
	 * the button appears red, otherwise
	 * if statusBar is visible then the button is disabled
	 * and normal
	 */
	public static void updateStatusBarState()
	{
		// With an update available and the panel hidden, the button is enabled, red and bold.
		// Showing the panel disables the button and restores a plain font and the default colour
		// (null foreground).
		if(updatesButton != null && statusBar != null)
		{
			updatesButton.setEnabled(!isStatusBarVisible);
			statusBar.setVisible(isStatusBarVisible);
			boolean isRed = !isStatusBarVisible && isUpdateAvailable;
			updatesButton.setForeground(isRed?Color.red:null);
			Font font = updatesButton.getFont();
			// A new Font keeps the name and size, so only the style changes.
			updatesButton.setFont(new Font(font.getName(),isRed?Font.BOLD:Font.PLAIN,font.getSize()));
		}
	}
	
	/**
	 * Sets update availability status and updates the page accordingly.
	 * @param isAvailable	whether updates are available or not
	 */
	public static void setUpdatesAvailable(boolean isAvailable)
	{
		isUpdateAvailable = isAvailable;
		updateStatusBarState();
	}
	
	/**
	 * Sets visibility of the status bar and updates the page.
	 * @param isVisible
	 */
	public static void setStatusBarVisible(boolean isVisible)
	{
		isStatusBarVisible = isVisible;
		updateStatusBarState();
	}


	public void componentResized(ComponentEvent e) {
		Prefs.getPrefs().setMainWindowGeometry(this);
	}

	public void componentMoved(ComponentEvent e) {
		Prefs.getPrefs().setMainWindowGeometry(this);
	}

	public void componentHidden(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}

	public void windowStateChanged(WindowEvent e) {
		Prefs.getPrefs().setMainWindowGeometry(this);
	}
	
	/**
	 * Last count passed to credits(). It starts at 4, above the warning threshold, and spend
	 * subtracts from it.
	 */
	public static int lastCredits = 4;

	@SuppressWarnings("unused")
	public void credits(int credits) {
		String name = "Credits (" + Integer.toString(credits) + ")";
		Color color = Color.BLACK;
		int fontStyle = 0;

		final String amount;
		if (credits<=0) {
			amount = "no";
			name += "!";
			color = Color.RED;
			fontStyle = Font.BOLD;
		}
		else if (credits<=CREDIT_WARNING_THRESHOLD) {
			amount = "only "+credits;
			color = Color.RED;
		}
		else {
			amount = null;
		}

		Font currentFont = creditsButton.getFont();
		creditsButton.setFont(new Font(currentFont.getName(), fontStyle,currentFont.getSize()));
		creditsButton.setForeground(color);
		creditsButton.setText(name);

		// pops up a message when the credits change.
		if (null != amount && !creditsAction.isWindowShown() && credits!=lastCredits) {
			final String[] buttons={"Order credits","Cancel"};
			// The dialog is queued on the event thread; choosing "Order credits", the first
			// button, opens the credits window.
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				int choice = JOptionPane.showOptionDialog(SubjectsFrame.this,
					"You have " + amount + " test credits remaining. "+
					"You will not be able to administer tests without test credits.",
					"Warning!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
					buttons, buttons[0]);
				if(choice == 0) { orderCredits(); }
			} });
		}

		// Stored after the comparison above, so the next call compares against this count.
		lastCredits = credits;
	}
	
	/**
	 * Deducts from the last known count; for example, lastCredits 5 and spend(2) show 3 and fall
	 * in the warning band.
	 */
	public void spend(int credits) {
		credits(lastCredits-credits);
	}

}
