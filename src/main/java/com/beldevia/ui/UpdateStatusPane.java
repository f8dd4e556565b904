/*
 * Shows the software-update state in a preferences pane, with one card per update condition, and
 * switches cards as the update monitor reports changes. The constructor registers this pane as an
 * observer, builds every card keyed by the condition's toString, and ends with refresh. Each
 * update call sets the pane status, rewrites the version-dependent labels and shows the matching
 * card, the last two on the Swing event thread. Without an updater the pane is only marked
 * DISABLED and holds no cards.
 */
package com.beldevia.ui;

import com.beldevia.util.SessionStatusMonitor;
import com.beldevia.util.StatusCondition;
import com.beldevia.util.StatusListener;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class UpdateStatusPane extends StatusPane {
	final private static Logger logger = Logger.getLogger(UpdateStatusPane.class);
	/**
	 * No horizontal or vertical margin around the shown card.
	 */
	private final CardLayout cl = new CardLayout(0,0);
		
	/**
	 * Protected and non-final, so a subclass may replace or relabel the verifying text.
	 */
	protected StatusLabel verifyStatusLabel = new StatusLabel("Verifying");	
	/**
	 * Shared between updateForVersion, which sets its text, and getInstallPanel, which wires its
	 * action.
	 */
	protected final JButton updateButton = new JButton();
	/**
	 * These labels start empty and get the available version from updateForVersion.
	 */
	private final StatusLabel availableLabel = new StatusLabel();
	private final StatusLabel readyToInstallLabel = new StatusLabel(); 

	private final StatusLabel downloadFailedLabel = new StatusLabel() ;
	
	private JButton readMeButton = new JButton("View release notes");
	
	private JPanel cardPanel = new JPanel(cl);
	/**
	 * Stays null when no updater exists. refresh checks for that, while the card builders and
	 * updateForVersion require a non-null updater.
	 */
	private final UpdateMonitor updater;
	
	public UpdateStatusPane() {
		super("Updates", PreferencesFrame.AdvPanes.UPDATES.toString());

		updater = UpdateMonitor.getUpdater();
		// Returning early skips observer registration and leaves mainPanel without the card panel,
		// so the monitor never drives update.
		if (updater == null) {
			this.setStatus(StatusListener.Status.DISABLED);
			return;
		}
		updater.addObserver(this);
		
		mainPanel.add(cardPanel,BorderLayout.CENTER);
	
		//add all cards
		addUpdatePanel(getNoConnectionPanel(), UpdateMonitor.NO_CONNECTION);
		addUpdatePanel(getCheckForUpdatesPanel(), UpdateMonitor.CHECK_FOR_UPDATES);
		addUpdatePanel(getAvailablePanel(), UpdateMonitor.DOWNLOAD_AVAILABLE);
		addUpdatePanel(getDownloadFailedPanel(), UpdateMonitor.DOWNLOAD_FAILED);
		addUpdatePanel(getDownloadingPanel(), UpdateMonitor.DOWNLOADING);
		addUpdatePanel(getVerifyingPanel(), UpdateMonitor.VERIFYING);
		addUpdatePanel(getInstallPanel(), UpdateMonitor.READY_TO_INSTALL);
		 
		// The up-to-date and session-data cards hold fixed text built once here; only the
		// installed version is filled in.
		String msg = "T.O.V.A. software (v. " + UpdateMonitor.getInstalledVersion() + ") is up-to-date.";
		addUpdatePanel(getMessagePanel(msg),UpdateMonitor.UP_TO_DATE);

		msg = "Your attached T.O.V.A. USB device contains session data. You must save or erase the test session before updating the T.O.V.A. software, or your data could be lost.";
		addUpdatePanel(getMessagePanel(msg), UpdateMonitor.SESSION_DATA);
		this.refresh();
	}
		
	/**
	 * Cards are keyed by the condition's toString, the same key update passes to CardLayout.show,
	 * so each condition needs a distinct string.
	 */
	private void addUpdatePanel(Component p, StatusCondition s) {
		cardPanel.add(p, s.toString());
	}

	/**
	 * The label changes run on the event thread. The missing-device warning is decided when the
	 * task runs, so it follows the device state at that moment. For an available version 5.0 the
	 * install label starts "A new update, v. 5.0, is ready to install."
	 */
	public void updateForVersion() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final String currentVersion = updater.getAvailableVersion();
				updateButton.setText("Install software update");
				
				downloadFailedLabel.setText("Downloading the update, v. " + currentVersion + ", failed.");				

				availableLabel.setText("A new update, v. " + currentVersion + ", is available for download.");
				
				String msg = "A new update, v. " + currentVersion + ", is ready to install.";
				if (SessionStatusMonitor.getDevice().getDeviceState() == SessionStatusMonitor.MISSING) {
					msg += "<br><br><font color=red><b>We recommend that you attach your T.O.V.A. USB device before updating, so any session data can be saved or erased first.</b></font>";
				}
				readyToInstallLabel.setText(msg);		
			}
		});
	}

	/**
	 * The observed object and argument are ignored; the state is read from
	 * UpdateMonitor.getUpdaterState. setStatus runs on the calling thread. Because invokeLater
	 * keeps order, the label task queued by updateForVersion runs before the card is shown.
	 */
	public void update(Observable obs, Object obj) {
		final StatusCondition s = UpdateMonitor.getUpdaterState();
		logger.debug("New update state - "+s.toString());
		this.setStatus(s.getStatus());
		
		updateForVersion();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cl.show(cardPanel, s.toString());
				// Release notes can be opened only when the updater has a readme file.
				readMeButton.setEnabled(updater.getReadMeFile() != null);
			}
		});
	}

	private Component getAvailablePanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		p.add(availableLabel,BorderLayout.CENTER);
		//button
		JButton b = new JButton(new AbstractAction("Download update") {
			public void actionPerformed(final ActionEvent arg0) {
				updater.download();
			}
		});
		// Alt+W is also used by the retry button, which sits on another card, so only one of the
		// two is visible at a time.
		b.setMnemonic(KeyEvent.VK_W);
		p.add(TPanel.wrap(b),BorderLayout.SOUTH);
				
		return p;
	}

	
	private Component getDownloadFailedPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		p.add(downloadFailedLabel,BorderLayout.CENTER);
		//col of buttons
		JPanel p2 = TPanel.getThinPanel();
		JButton b;
		p2.add(b = new JButton(new AbstractAction("Retry download") {
			public void actionPerformed(final ActionEvent arg0) {
				updater.download();
			}
		}));		
		b.setMnemonic(KeyEvent.VK_W);
		p2.add(b=new JButton(new AbstractAction("Install update manually") {
			public void actionPerformed(final ActionEvent arg0) {
				UpdateMonitor.manualUpdate(true);
			}
		}));
		b.setMnemonic(KeyEvent.VK_L);
		
		p.add(p2,BorderLayout.SOUTH);
				
		return p;
	}

	
	/**
	 * Shared by the check-for-updates and no-connection cards; each call makes a separate button
	 * with the same mnemonic.
	 */
	private JButton getCheckForUpdatesButton(String title) {
		JButton b = new JButton(title);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ev) {
				//in case update checks were disabled
				updater.allowCheckForUpdate();
				// Order matters here: checks are re-enabled before the lookup is requested.
				updater.lookForUpdate();
			}
		});
		b.setMnemonic(KeyEvent.VK_K);
		return b;
	}
	
	
	private Component getCheckForUpdatesPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		StatusLabel sl = new StatusLabel("There may be software updates available.");
		p.add(sl,BorderLayout.CENTER);
		//button
		JButton b = getCheckForUpdatesButton("Check for updates"); 
		p.add(TPanel.wrap(b),BorderLayout.SOUTH);

				
		return p;
	}

	
	private Component getNoConnectionPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		StatusLabel sl = new StatusLabel("Unable to check for T.O.V.A. updates (no Internet connection?).");
		p.add(sl,BorderLayout.CENTER);
		//button
		JButton b = getCheckForUpdatesButton("Retry"); 
		p.add(TPanel.wrap(b),BorderLayout.SOUTH);

				
		return p;
	}


	/**
	 * A text-only card with no buttons, for states that need only a message.
	 */
	private JPanel getMessagePanel(String msg) {
		JPanel p = TPanel.getThinPanel();
		StatusLabel sl = new StatusLabel(msg);
		p.add(sl);

		return p;
	}

	/**
	 * Must be built only once, because every call adds another InstallAction listener to the
	 * shared updateButton field.
	 */
	private Component getInstallPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		p.add(readyToInstallLabel,BorderLayout.CENTER);
		//col of buttons
		JPanel p2 = TPanel.getThinPanel();
		p2.add(TPanel.wrap(updateButton));
		updateButton.addActionListener(new InstallAction(updater) );		
		updateButton.setMnemonic(KeyEvent.VK_L);
		
		
		p2.add(readMeButton);
		readMeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				FileViewerFrame.showOneFile(updater.getReadMeFile(), "Release Notes");
			}
			
		});

		readMeButton.setMnemonic(KeyEvent.VK_V);
	
		
		
		p.add(p2,BorderLayout.SOUTH);
				
		return p;
	}
	
	/**
	 * The indeterminate bar only animates; no verification progress is fed into it.
	 */
	private Component getVerifyingPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		//progress bar--this fake one will have to do
		JProgressBar fakeProgress = new JProgressBar();
		fakeProgress.setIndeterminate(true);
		p.add(fakeProgress,BorderLayout.NORTH);
		p.add(verifyStatusLabel,BorderLayout.CENTER);
				
		return p;
	}

	private Component getDownloadingPanel() {
		JPanel p = new JPanel(new BorderLayout(5,5));
		
		//progress bar
		JProgressBar progress = updater.getProgress();
		p.add(TPanel.wrap(progress),BorderLayout.NORTH);		
		p.add(updater.getProgressLabel(),BorderLayout.CENTER);
		//button
		JButton b = new JButton(new AbstractAction("Cancel download") {
			public void actionPerformed(final ActionEvent arg0) {
				updater.cancelDownload();
			}
		});
		b.setMnemonic(KeyEvent.VK_A);
		p.add(TPanel.wrap(b),BorderLayout.SOUTH);
				
		return p;
		
	}
	
	/**
	 * Re-applies DISABLED when no updater exists; otherwise asks the updater to recompute its
	 * status, the same call the constructor ends with.
	 */
	public void refresh() {
		if (updater == null) {
			this.setStatus(StatusListener.Status.DISABLED);
			return;
		}
		
		updater.updateStatus();
	}
}
