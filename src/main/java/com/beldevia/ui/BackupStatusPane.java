/*
 * Shows a status pane that summarises automatic local backups and session uploads, rebuilding both
 * texts whenever the observed Backup object notifies it. Dates and results come from SystemPrefs
 * on a shared database and from the user Prefs otherwise. The starting status comes from Backup's
 * state and is raised to WARNING for failures, missing backups or pending upload files; it is
 * forced to DISABLED when every form of backup is off. A card layout switches between a two-button
 * row (upload plus backup) and a single backup button. The upload button is enabled only while
 * netbackup-* files remain in the backup directory.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.util.Backup;
import com.beldevia.util.StatusListener.Status;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class BackupStatusPane extends StatusPane {
	/**
	 * Fixed 400x100 preferred size with 5-pixel padding.
	 */
	class BackupStatusLabel extends JLabel {
		BackupStatusLabel(String caption) {
			super(caption, SwingConstants.LEFT);
			setPreferredSize(new Dimension(400, 100));
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		BackupStatusLabel() {
			this("");
		}

		@Override
		public void setText(String text) {
			// Prefixing "<html>" makes Swing render the text as HTML, so the bullets, fonts and
			// line breaks built in update display as markup.
			super.setText("<html>" + text);
		}
	}

	private Backup autoBackups = Backup.get();
	private final JButton uploadBackups;
	/**
	 * Card "2" is the upload-plus-backup row and card "1" is the backup button alone.
	 */
	private final CardLayout cl = new CardLayout();
	protected final JPanel cardPanel = new JPanel(cl);
	private final BackupStatusLabel backupStatus = new BackupStatusLabel();
	private final BackupStatusLabel uploadStatus = new BackupStatusLabel();

	public BackupStatusPane() {
		super("Backup", PreferencesFrame.PrefsPanes.BACKUP.toString());
		Box twoButtons = Box.createHorizontalBox();
		uploadBackups = new JButton(new AbstractAction("Upload backups") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disabled at once so repeated clicks do nothing; update re-enables it if pending
				// files are still found.
				uploadBackups.setEnabled(false);
				Backup.uploadNetworkBackups();
			}
		});
		twoButtons.add(TPanel.wrap(uploadBackups));
		uploadBackups.setMnemonic('K');
		JButton b;
		// A Swing component can have only one parent, so each card gets its own backup button
		// instance.
		twoButtons.add(TPanel.wrap(b = Backup.getBackupButton(StatusWindow.get())));
		b.setMnemonic('D');
		cardPanel.add(twoButtons, "2");
		cardPanel.add(TPanel.wrap(b = Backup.getBackupButton(StatusWindow.get())), "1");
		b.setMnemonic('D');
		specificButtons.add(cardPanel);
		LeftBox jp = new LeftBox(BoxLayout.Y_AXIS);
		jp.setBorder(BorderFactory.createTitledBorder("Automatic local backups"));
		jp.add(backupStatus);
		mainPanel.add(jp, BorderLayout.NORTH);
		jp = new LeftBox(BoxLayout.Y_AXIS);
		jp.setBorder(BorderFactory.createTitledBorder("Session uploads"));
		jp.add(uploadStatus);
		mainPanel.add(jp, BorderLayout.CENTER);
		autoBackups.addObserver(this);
		// Fills in the texts immediately instead of waiting for the first notification.
		refresh();
	}

	@Override
	public void update(Observable o, Object arg) {
		SystemPrefs system = SystemPrefs.get();
		AdminPrefs admin = AdminPrefs.getPrefs();
		Prefs user = Prefs.getPrefs();

		final StringBuilder autoBackupText = new StringBuilder();
		final StringBuilder uploadText = new StringBuilder();
		// Later steps only raise this status, except the DISABLED override when no backup of any
		// kind is active.
		Status currentStatus = autoBackups.getState().getStatus();

		String autoBackupDate, autoBackupResults;
		String uploadDate, uploadResults;
		boolean autoBackup = admin.getAutoBackup();
		if(admin.isSharedDB()) {
			// fetch the most recent backup info from the database
			autoBackupDate = system.getLastAutoBackup();
			autoBackupResults = system.getLastAutoBackupResults();
			uploadDate = system.getLastUpload();
			uploadResults = system.getUploadResults();
		} else {
			// fetch the most recent backup info, which was saved in the prefs
			autoBackupDate = user.getLastAutoBackup();
			autoBackupResults = user.getLastAutoBackupResults();
			uploadDate = user.getLastUpload();
			uploadResults = user.getUploadResults();
		}

		boolean uploadBlind = admin.getUploadBlind();
		boolean uploadNormal = admin.getUploadNormal();

		boolean blinding = admin.getBlindingEnabled();

		if(!autoBackup) {
			autoBackupText.append("&bull; <font color=red><b>Automatic local backups are disabled.</b></font>");
			if(!uploadBlind && !uploadNormal) {
				currentStatus = Status.DISABLED;
				autoBackupText.append("<font color=red><b><i> Be sure that you back up your T.O.V.A. database regularly in some way.</i></b></font>");
			}
			autoBackupText.append("<br>");
		}

		// Any result other than the two fixed strings counts as a failure; both strings read here
		// must be non-null or equals throws.
		if(!autoBackupResults.equals("Automatic backup succeeded") && !autoBackupResults.equals("None recorded")) {
			autoBackupText.append("&bull; Failed on " + autoBackupResults + "<br>");
			// Failures and missing backups raise a warning only while automatic backups are on.
			if(autoBackup)
				currentStatus = currentStatus.raisePriorityTo(Status.WARNING);
		}

		if(autoBackupDate.equals("None recorded")) {
			autoBackupText.append("&bull; No automatic local backups completed.");
			if(autoBackup)
				currentStatus = currentStatus.raisePriorityTo(Status.WARNING);
		} else {
			autoBackupText.append("&bull; Last successful on " + autoBackupDate + ".");
		}

		File backupPath;
		if(admin.isSharedDB())
			backupPath = new File(admin.getBackupPath());
		else
			backupPath = new File(user.getBackupPath());

		// Example: blinding off, normal on, blind off, so only the "All sessions" line matches.
		// With blinding on and the same switches, the "Non-blinded" line matches instead.
		if(uploadBlind && !uploadNormal)
			uploadText.append("&bull; Blinded sessions are being uploaded to the T.O.V.A. server.");
		if(blinding && !uploadBlind && uploadNormal)
			uploadText.append("&bull; Non-blinded sessions are being uploaded to the T.O.V.A. server.");
		if(uploadNormal && (!blinding || uploadBlind))
			uploadText.append("&bull; All sessions are being uploaded to the T.O.V.A. server.");
		if(!uploadNormal && !uploadBlind)
			uploadText.append("&bull; No session data is being uploaded to the T.O.V.A. server.");

		// Either value being the placeholder hides the last-upload line; the notice appears only
		// when some upload switch is on.
		if(uploadDate.equals("None recorded") || uploadResults.equals("None recorded")) {
			if(uploadBlind || uploadNormal)
				uploadText.append("<br>&bull; No backups have been uploaded to the T.O.V.A. server.");
		} else {
			uploadText.append("<br>&bull; Last backup to the T.O.V.A. server on " + uploadDate);
			uploadText.append(" - \"" + uploadResults + "\"");
		}

		// A null directory filter means subdirectories are not searched. Example: three matching
		// files produce "There are 3 backups not yet uploaded."
		int count = FileUtils.listFiles(backupPath, new WildcardFileFilter("netbackup-*"), null).size();
		if(count > 0) {
			uploadText.append("<br><br>&bull; There " + (count > 1 ? "are " + count + " backups" : "is 1 backup"));
			uploadText.append(" not yet uploaded. ");
			uploadText.append("Choose '<b>Upload backups</b>' to retry them now.");
			uploadBackups.setEnabled(true);
			cl.show(cardPanel, "2");
			currentStatus = currentStatus.raisePriorityTo(Status.WARNING);
		} else {
			uploadBackups.setEnabled(false);
			// With nothing pending, the upload button stays visible but disabled while uploads are
			// on.
			cl.show(cardPanel, (uploadBlind || uploadNormal) ? "2" : "1");
		}

		setStatus(currentStatus);
		// The label texts are applied on the Swing event thread; the builders are final so the
		// runnable can capture them.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				backupStatus.setText(autoBackupText.toString());
				uploadStatus.setText(uploadText.toString());
			}
		});
	}

	@Override
	public void refresh() {
		// update ignores both of its arguments, so nulls are acceptable here.
		update(null, null);
	}
}
