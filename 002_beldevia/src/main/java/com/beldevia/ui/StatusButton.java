package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.util.StatusListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** A {@link JButton} that displays the overall T.O.V.A. system status. */
public class StatusButton extends JButton implements StatusListener {
	/** Reference to the worst-status object and its listeners. */
	WorstStatus worst = null;

	/**
	 * The button blinks if there are errors or warnings. Counts down the timer ticks
	 * remaining in the current blink cycle.
	 */
	private int interval = 0;

	/** Number of timer ticks in one blink cycle. */   
	private int count = 0;

	/**
	 * The last status received. It stays null until the first update. The timer is started only
	 * after it is set, and it reads the status on each tick.
	 */
	private Status s = null;
	
	/**
	 * Ticks every 100 ms. interval counts down and shows the OUT_OF_ORDER icon when 2 ticks
	 * remain, then the status icon at zero before reloading from count. With count 20 that is a 2
	 * s cycle with 0.2 s of the out-of-order icon.
	 */
	private final Timer t = new Timer(100, new ActionListener() {
		/** The blinking part. Toggles between the out-of-order icon and the status icon. */
		public void actionPerformed(ActionEvent evt) {
			interval -= 1;
			if (interval == 2)
				updateIcon(Status.OUT_OF_ORDER.getIcon());
			if (interval <= 0) {
				interval = count;
				updateIcon(s.getIcon());
			}
		}
	});

	/** 
	 * Constructs a new {@link StatusButton}. Use {@link #get()} to return a
	 * fully instantiated and initialized object.
	 */
	StatusButton() {
		t.setRepeats(true);
	}

	/**
	 * Return the configured status button. 
	 * @return the initialized status button.
	 */
	public static StatusButton get() {
		// Anonymous subclass so the action can read the worst field. If worst is null, the window
		// opens with no pane chosen.
		StatusButton b = new StatusButton() {{ 
			setAction(new AbstractAction("Status") {
				public void actionPerformed(ActionEvent event) {
					StatusPane sp = null;
					if (worst != null)
						sp = worst.getWorstPane();
					StatusWindow.showPaneInWindow(sp);
				}
			});
		}};
		// Shown until the first status update arrives.
		b.updateIcon(Status.OUT_OF_ORDER.getIcon()); // use this until we get an update
		b.addWorst(StatusWindow.worst);
		return b;
	}

	/**
	 * Registers this button as a listener for changes to the system status.
	 * @param worst the worst-status object to observe
	 */
	public void addWorst(WorstStatus worst) {
		this.worst = worst;
		worst.addObserver(this);
	}

	/** 
	 * Replaces the current icon on the {@code StatusButton} with the {@code Icon} specified.
	 * @param i The {@link Icon} to display as the button's icon
	 */
	private void updateIcon(final Icon i) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setIcon(i);
			}
		});
	}

	/**
	 * Updates the current appearance of the {@code StatusButton} to reflect the new status. If
	 * blinking is enabled and the status is a warning or error, start the blinking timer;
	 * otherwise stop it. Then show the new status icon.
	 * 
	 * @param s The newest {@code Status}
	 */
	private void updateButton(Status s) {
		// make sure we are prepared to stop/start blinking
		if (Prefs.getPrefs().getBlinkIncessantly()) {
			if (s == Status.WARNING) {
				// Warnings blink every 2 s and errors every 1 s (10 ticks of 100 ms).
				count = 20;
				t.start();
			} else if (s == Status.ERROR) {
				count = 10;
				t.start();
			} else
				t.stop();
		} else
			t.stop();

		// update the icon
		updateIcon(s.getIcon());
	}

	/**
	 * Called on update to the T.O.V.A. system status. Responds appropriately to the
	 * status value passed by updating the status icon.
	 * 
	 * @param obs The {@code Observable} that called this method (should be a {@code WorstStatus})
	 * @param obj The object containing the status (should be a {@code Status})
	 */
	public void update(Observable obs, Object obj) {
		// Notifications that do not carry a Status are ignored, and the previous icon stays.
		if (obj instanceof Status) {
			s = (Status) obj;
			updateButton(s);
		}
	}
}
