package com.beldevia.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;

/** An action that opens a single instance of a window.
 * If the action is clicked while the window is still open,
 * the existing window is moved to the front and
 * no new window is opened. */
@SuppressWarnings("serial")
public class SingletonFrame extends AbstractAction {
	protected final CloseListener close = new CloseListener();
	private Window window;
	private final Class<? extends Window> frameType;

	public SingletonFrame(String name, Class<? extends Window> frameType) {
		super(name);
		this.frameType = frameType;
	}

	public void actionPerformed(ActionEvent e) {
		showWindow();
	}
	
	/**
	 * True while a window is held, including one that is hidden but not yet closed.
	 */
	public boolean isWindowShown() {
		if(window != null && window.isDisplayable()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void showWindow() {
		// A window disposed before it was ever shown (or a modal one closed inside its
		// constructor) never reports windowClosed; it is replaced like a closed one.
		if (window != null && window.isDisplayable()) {
			window.setVisible(true);
			window.toFront();
			return;
		}
		try {
			// Needs an accessible no-argument constructor. On failure an error is shown and no
			// window is held.
			window = frameType.newInstance();
		} catch (Exception ex) {
			new ErrorDialog(ex);
			return;
		}
		// A newly created window is not made visible here; only an existing one is.
		window.addWindowListener(close);
	}

	/** listener that clears the window reference when the window is closed */
	protected class CloseListener extends WindowAdapter {
		/**
		 * Only windowClosed, which follows dispose, releases the window. Hiding it keeps it for
		 * reuse.
		 */
		public void windowClosed(WindowEvent e) { window = null; }
	}
}
