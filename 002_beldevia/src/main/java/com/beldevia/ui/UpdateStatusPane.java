/*
 * Shows the software-update state as a status pane, with one card for each update state. The
 * constructor builds the cards, each keyed by its state's string, and registers the pane as an
 * observer of the update monitor. Each notification reads the monitor's current state, sets the
 * pane status, rewrites the version-dependent labels, and switches the visible card on the Swing
 * event thread. The buttons pass download, cancel, check, install and manual-update requests back
 * to the monitor. When no updater exists, the pane is marked disabled and gets no cards or
 * observer registration.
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
    private static final Logger  logger = Logger.getLogger(UpdateStatusPane.class);

    /**
     * Layout shared with cardPanel; show() selects a card by the same string key that
     * addUpdatePanel used when adding it.
     */
    private final CardLayout     cl;

    /** Holds one card per update state; the current state's card is shown. */
    private final JPanel         cardPanel;

    /** Label appearing in the 'verifying update' panel. */
    protected StatusLabel        verifyStatusLabel = new StatusLabel("Verifying");

    /** Button that starts installing the downloaded update. */
    protected final JButton      updateButton      = new JButton("Install software update");

    /** Information message for update availability. */
    private final StatusLabel    availableLabel    = new StatusLabel();
    /** Information message for ready to install. */
    private final StatusLabel    readyToInstallLabel = new StatusLabel();
    /** Header for ready to reinstall. */
    private final StatusLabel    readyToReinstallLabel = new StatusLabel();
    /** Heading for failed download. */
    private final StatusLabel    downloadFailedLabel = new StatusLabel();
    /** Displayed buttons for accessing README. */
    private JButton              readMeButton = new JButton("View release notes");
    private JButton              rereadMeButton = new JButton("View release notes");

    /** Source of the update state this pane observes. */
    private final UpdateMonitor updater;

    /**
     * When getUpdater() returns null, the constructor returns before registering or adding cards,
     * and refresh() sets the same DISABLED status again later.
     */
    public UpdateStatusPane() {
        super("Updates", PreferencesFrame.PrefsPanes.UPDATES);
        this.cl = new CardLayout(0, 0);
        cardPanel = new JPanel(cl);
        updater = UpdateMonitor.getUpdater();
        if (updater == null) {
            setStatus(StatusListener.Status.DISABLED);
            return;
        }
        // Registering makes update() run whenever the monitor notifies its observers, which is the
        // only place the visible card changes.
        updater.addObserver(this);
        mainPanel.add(cardPanel, BorderLayout.CENTER);

        // all possible panels - see getUpdaterState() for other UpdateMonitor Status values:
        addUpdatePanel(getNoConnectionPanel(), UpdateMonitor.NO_CONNECTION);
        addUpdatePanel(getCheckForUpdatesPanel(), UpdateMonitor.CHECK_FOR_UPDATES);
        addUpdatePanel(getAvailablePanel(), UpdateMonitor.DOWNLOAD_AVAILABLE);
        addUpdatePanel(getDownloadFailedPanel(), UpdateMonitor.DOWNLOAD_FAILED);
        addUpdatePanel(getDownloadingPanel(), UpdateMonitor.DOWNLOADING);
        addUpdatePanel(getVerifyingPanel(), UpdateMonitor.VERIFYING);
        addUpdatePanel(getInstallPanel(), UpdateMonitor.READY_TO_INSTALL);
        addUpdatePanel(getReinstallPanel(), UpdateMonitor.INSTALL_FAILED);
        // The up-to-date and session-data states get static message cards, so their text is fixed
        // when the pane is built and never changes.
        String msg = "T.O.V.A. software (v. " + UpdateMonitor.getInstalledVersion() + ") is up-to-date.";
        addUpdatePanel(getMessagePanel(msg), UpdateMonitor.UP_TO_DATE);
        msg = "Your attached T.O.V.A. USB device contains session data. You must save or erase the test session before updating the T.O.V.A. software, or your data could be lost.";
        addUpdatePanel(getMessagePanel(msg), UpdateMonitor.SESSION_DATA);
        // Asks the monitor to recompute its status; the card switch itself happens in update().
        refresh();
    }

    private void addUpdatePanel(Component p, StatusCondition s) {
        // The card name is s.toString(), the same key update() passes to CardLayout.show; a state
        // with no card added here leaves the current card showing, because show ignores unknown
        // names.
        cardPanel.add(p, s.toString());
    }

    public void updateForVersion() {
        // The labels are rebuilt on the event thread, and the available version is read when the
        // task runs, not when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String currentVersion = updater.getAvailableVersion();
                updateButton.setText("Install software update");
                downloadFailedLabel.setText("Downloading the update, v. " + currentVersion + ", failed.");
                availableLabel.setText("A new update, v. " + currentVersion + ", is available for download.");
                String extraNote = "";
                // When the device state is MISSING, the red warning is added to both the
                // ready-to-install and the reinstall labels.
                if (SessionStatusMonitor.getDevice().getDeviceState() == SessionStatusMonitor.MISSING) {
                    extraNote = "<br><br><font color=red><b>We recommend that you attach your T.O.V.A. USB device before updating, so any session data can be saved or erased first.</b></font>";
                }
                readyToInstallLabel.setText("A new update, v. " + currentVersion + ", is ready to install." + extraNote);
                // The "-interrupted" suffix is removed before comparing versions. For example, an
                // installed "3.1-interrupted" with "3.1" available becomes equal and gives the
                // reinstall wording, while an installed "3.0" gives the update-to wording that
                // names '3.0'.
                String previousVersion = UpdateMonitor.getInstalledVersion().replace("-interrupted", "");
                String readyMsg;
                if (previousVersion.equals(currentVersion)) {
                    readyMsg = "The previous install encountered problems. We recommend that you reinstall v. " + currentVersion + " to correct any possible issues.";
                } else {
                    readyMsg = "The previous install, '" + previousVersion + "', encountered problems. "
                            + "We recommend that you update to v. " + currentVersion + ", to correct any possible issues.";
                }
                readyToReinstallLabel.setText(readyMsg + extraNote);
            }
        });
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // The state comes from the monitor's static getter, not from the notification arguments.
        final StatusCondition s = UpdateMonitor.getUpdaterState();
        logger.debug("New update state - " + s.getStatus().toString());
        setStatus(s.getStatus());
        // invokeLater runs tasks in the order they are queued, so the label rewrite from
        // updateForVersion finishes before this card switch.
        updateForVersion();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cl.show(cardPanel, s.toString());
                // Both release-notes buttons are enabled only while the updater reports a readme
                // file.
                boolean isReadMeReady = updater.getReadMeFile() != null;
                readMeButton.setEnabled(isReadMeReady);
                rereadMeButton.setEnabled(isReadMeReady);
            }
        });
    }

    private Component getAvailablePanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(availableLabel, BorderLayout.CENTER);
        JButton b;
        // b is assigned inside the add expression so that its mnemonic can be set afterwards.
        p.add(TPanel.wrap(b=new JButton(new AbstractAction("Download update") {
            public void actionPerformed(ActionEvent arg0) {
                updater.download();
            }
        })), BorderLayout.SOUTH);
        b.setMnemonic(KeyEvent.VK_W);
        return p;
    }

    private Component getDownloadFailedPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(downloadFailedLabel, BorderLayout.CENTER);
        JPanel p2 = TPanel.getThinPanel();
        JButton b;
        p2.add(b=new JButton(new AbstractAction("Retry download") {
            public void actionPerformed(ActionEvent arg0) {
                updater.download();
            }
        }));
        b.setMnemonic(KeyEvent.VK_W);
        p2.add(b=new JButton(new AbstractAction("Install update manually") {
            public void actionPerformed(ActionEvent arg0) {
                // Unlike Retry, this calls the static manualUpdate with true instead of a method
                // on the updater instance.
                UpdateMonitor.manualUpdate(true);
            }
        }));
        b.setMnemonic(KeyEvent.VK_L);
        p.add(p2, BorderLayout.SOUTH);
        return p;
    }

    private JButton getCheckForUpdatesButton(String title, int key) {
        JButton b = new JButton(title);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Both check buttons (Check for updates and Retry) call allowCheckForUpdate first
                // and then lookForUpdate.
                updater.allowCheckForUpdate();
                updater.lookForUpdate();
            }
        });
        b.setMnemonic(key);
        return b;
    }

    private Component getCheckForUpdatesPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(new StatusLabel("There may be software updates available."), BorderLayout.CENTER);
        p.add(TPanel.wrap(getCheckForUpdatesButton("Check for updates", KeyEvent.VK_K)), BorderLayout.SOUTH);
        return p;
    }

    private Component getNoConnectionPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(new StatusLabel("Unable to check for T.O.V.A. updates (no Internet connection?)."), BorderLayout.CENTER);
        p.add(TPanel.wrap(getCheckForUpdatesButton("Retry", KeyEvent.VK_Y)), BorderLayout.SOUTH);
        return p;
    }

    private JPanel getMessagePanel(String msg) {
        JPanel p = TPanel.getThinPanel();
        p.add(new StatusLabel(msg));
        return p;
    }

    private Component getReinstallPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(readyToReinstallLabel, BorderLayout.CENTER);
        JPanel p2 = TPanel.getThinPanel();
        JButton b = new JButton("Retry update");
        p2.add(TPanel.wrap(b));
        // Retry uses the same InstallAction type as the install card's button, each built around
        // the shared updater.
        b.addActionListener(new InstallAction(updater));
        b.setMnemonic(KeyEvent.VK_Y);
        b=new JButton(new AbstractAction("Install update manually") {
            public void actionPerformed(ActionEvent arg0) {
                UpdateMonitor.manualUpdate(true);
            }
        });
        b.setMnemonic(KeyEvent.VK_L);
        p2.add(TPanel.wrap(b));
        // The listener is attached here because this builder runs once per pane, so the button
        // gets a single listener.
        rereadMeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                FileViewerFrame.showOneFile(updater.getReadMeFile(), "View Release Notes");
            }
        });
        rereadMeButton.setMnemonic(KeyEvent.VK_V);
        p2.add(TPanel.wrap(rereadMeButton));
        // The send button is built with null as its first argument and a fixed error note for the
        // message.
        p2.add(TechSupportFrame.getSendButton(null, "Error on previous install. See log for details.", KeyEvent.VK_O));
        p.add(p2, BorderLayout.SOUTH);
        return p;
    }

    private Component getInstallPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(readyToInstallLabel, BorderLayout.CENTER);
        JPanel p2 = TPanel.getThinPanel();
        p2.add(TPanel.wrap(updateButton));
        updateButton.addActionListener(new InstallAction(updater));
        updateButton.setMnemonic(KeyEvent.VK_L);
        p2.add(readMeButton);
        readMeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                FileViewerFrame.showOneFile(updater.getReadMeFile(), "View Release Notes");
            }
        });
        readMeButton.setMnemonic(KeyEvent.VK_V);
        p.add(p2, BorderLayout.SOUTH);
        return p;
    }

    private Component getVerifyingPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        // Indeterminate, because this card shows no measured progress during verification.
        JProgressBar fakeProgress = new JProgressBar();
        fakeProgress.setIndeterminate(true);
        p.add(fakeProgress, BorderLayout.NORTH);
        p.add(verifyStatusLabel, BorderLayout.CENTER);
        return p;
    }

    private Component getDownloadingPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        // The progress bar and its label belong to the updater and are placed into this card; a
        // Swing component has only one parent at a time.
        p.add(TPanel.wrap(updater.getProgress()), BorderLayout.NORTH);
        p.add(updater.getProgressLabel(), BorderLayout.CENTER);
        JButton b;
        p.add(TPanel.wrap(b=new JButton(new AbstractAction("Cancel download") {
            public void actionPerformed(ActionEvent arg0) {
                updater.cancelDownload();
            }
        })), BorderLayout.SOUTH);
        b.setMnemonic(KeyEvent.VK_A);
        return p;
    }

    @Override
    public void refresh() {
        if (updater == null) {
            setStatus(StatusListener.Status.DISABLED);
            return;
        }
        updater.updateStatus();
    }

}
