/*
 * Mirrors database changes to subjects and tests as network backups, but only for the groups the
 * admin upload switches enable: blind subjects use one switch and normal subjects the other. The
 * constructor first uploads anything still pending. It then runs a full backup if a switch has
 * just been turned on, and finally registers two listeners with the UpdateInterceptor. Both
 * listeners re-read the switches into the shared doBlind/doNormal fields before filtering, so
 * backupSubject always sees current settings.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.DBListener;
import com.beldevia.db.Transactional;
import com.beldevia.db.UpdateInterceptor;
import com.beldevia.util.Backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Restrictions;

/**
 * Uploads network backups of sessions as subjects and tests change.
 */
public class BackupMonitor {
	DBListener<SubjectInfo> subjectListener;
	DBListener<TestInfo> testListener;
	private boolean doBlind, doNormal;

	/**
	 * Only meaningful after doBlind/doNormal have been loaded from AdminPrefs.
	 */
	private boolean backupSubject(SubjectInfo s) {
		return s.isBlind() ? doBlind : doNormal;
	}

	/** Complete and backupable? */
	private boolean isComplete(TestInfo t) {
		// A null or empty serial means the test is not backed up yet.
		return t.getSerial() != null && !t.getSerial().isEmpty();
	}

	/**
	 * Keeps input order; an empty collection yields an empty list, which is still passed on to
	 * Backup.
	 */
	private List<TestInfo> filterTests(Collection<TestInfo> changed) {
		List<TestInfo> backup = new ArrayList<TestInfo>();
		for(TestInfo t : changed)
			if(backupSubject(t.getSubject()))
				if(isComplete(t))
					backup.add(t);
		return backup;
	}

	@Transactional
	private List<SubjectInfo> allSubjects() {
		return DB.query(SubjectInfo.class);
	}

	@Transactional
	private List<SubjectInfo> allSubjects(boolean blind) {
		// Matches on the subject's "blind" property, so true selects blinded subjects and false
		// selects normal ones.
		return DB.query(SubjectInfo.class, Restrictions.eq("blind", blind));
	}

	/**
	 * Compares the current admin switches with the last stored ones. Example: old false/false and
	 * new true/true backs up every subject at once. Old blind=true and new true/true reaches only
	 * the third branch and backs up just normal subjects.
	 */
	private void checkFullBackup() {
		// See if either uploadBlind or uploadNormal has changed to 'true', and do full
		// backups as necessary.
		boolean oldBlind, oldNormal;
		doBlind = AdminPrefs.getPrefs().getUploadBlind();
		doNormal = AdminPrefs.getPrefs().getUploadNormal();
		// A shared database keeps the remembered switches in SystemPrefs; otherwise they live in
		// the local user Prefs.
		if(AdminPrefs.getPrefs().isSharedDB()) {
			oldBlind = SystemPrefs.get().getUploadBlind();
			oldNormal = SystemPrefs.get().getUploadNormal();
		} else {
			oldBlind = Prefs.getPrefs().getUploadBlind();
			oldNormal = Prefs.getPrefs().getUploadNormal();
		}
		if(doBlind != oldBlind || doNormal != oldNormal) {
			// something changed
			if(doBlind && doNormal && !oldBlind && !oldNormal)
				Backup.doFullNetworkBackup(allSubjects());
			else if(doBlind && !oldBlind)
				Backup.doFullNetworkBackup(allSubjects(true));
			else if(doNormal && !oldNormal)
				Backup.doFullNetworkBackup(allSubjects(false));
			else if(AdminPrefs.getPrefs().isSharedDB()) {
				SystemPrefs.get().setUploadBlind(doBlind);
				SystemPrefs.get().setUploadNormal(doNormal);
				SystemPrefs.get().flush();
			} else {
				Prefs.getPrefs().setUploadBlind(doBlind);
				Prefs.getPrefs().setUploadNormal(doNormal);
			}
		}
	}

	public BackupMonitor() {
		Backup.uploadNetworkBackups(); // Upload any backups still pending.
		checkFullBackup(); // Back up all blinded or normal tests if the switch between them has changed.
		testListener = new DBListener<TestInfo>() {
			@Override
			public void changes(Collection<TestInfo> added, Collection<TestInfo> updated, Collection<TestInfo> deleted) {
				// evaluate in case they changed
				BackupMonitor.this.doBlind = AdminPrefs.getPrefs().getUploadBlind();
				BackupMonitor.this.doNormal = AdminPrefs.getPrefs().getUploadNormal();
				// Each non-empty collection is handled separately; deletions are filtered like
				// additions, so only tests that qualify for upload have their network backups
				// removed.
				if(!added.isEmpty())
					Backup.doNetworkBackup(filterTests(added));
				if(!updated.isEmpty())
					Backup.doNetworkBackup(filterTests(updated));
				if(!deleted.isEmpty())
					Backup.deleteNetworkBackups(filterTests(deleted));
			}
		};
		subjectListener = new DBListener<SubjectInfo>() {
			@Transactional
			private List<TestInfo> testsForSubject(SubjectInfo subject) {
				// Only tests with at least one event are returned for the given subject.
				return DB.query(TestInfo.class, Restrictions.and(Restrictions.isNotEmpty("events"), Restrictions.eq("subject", subject)));
			}

			@Override
			public void changes(Collection<SubjectInfo> added, Collection<SubjectInfo> updated, Collection<SubjectInfo> deleted) {
				// nothing to do unless a subject was updated or deleted
				if(updated.isEmpty() && deleted.isEmpty())
					return;
				// evaluate in case they changed
				BackupMonitor.this.doBlind = AdminPrefs.getPrefs().getUploadBlind();
				BackupMonitor.this.doNormal = AdminPrefs.getPrefs().getUploadNormal();
				// back up this person's data
				List<TestInfo> tests = new ArrayList<TestInfo>();
				// Tests are reloaded through loadLazy before being handed to Backup; additions
				// alone never reach this point.
				for(SubjectInfo subject : updated) {
					if(backupSubject(subject))
						for(TestInfo test : testsForSubject(subject))
							tests.add(TestInfo.loadLazy(test));
				}
				Backup.doNetworkBackup(tests);
				// delete this person's network backups
				for(SubjectInfo subject : deleted) {
					// Deletion uses the same blind/normal switch as backup, so a subject whose
					// group is not uploaded has nothing removed.
					if(backupSubject(subject))
						Backup.deleteNetworkBackups(testsForSubject(subject));
				}
			}
		};
		// Registration comes last, so the initial full-backup check runs before any change events
		// are handled.
		UpdateInterceptor.getInstance().addListener(SubjectInfo.class, subjectListener);
		UpdateInterceptor.getInstance().addListener(TestInfo.class, testListener);
	}
}
