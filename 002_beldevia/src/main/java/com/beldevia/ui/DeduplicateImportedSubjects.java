package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.hibernate.Session;

public class DeduplicateImportedSubjects extends ResolveDuplicateSubjects {

	private final JLabel progress = new JLabel();

	private final ImportManager manager;

	/**
	 * Number of important duplicate problems not yet resolved<br/>
	 * <i>Include duplicates based on FirstName Lastname DoB</i>
	 * */
	private int importantProblemCount = 0;

	/**
	 * One queued problem: the test whose subject is unresolved and the candidate matches already
	 * stored.
	 */
	private static class DuplicateSubjects {
		public final TestInfo test;
		public final List<SubjectInfo> matches;

		/**
		 * Represents duplicate subjects found during test import
		 * 
		 * @param subject
		 *            Source subject that needs completed before importing
		 * @param matches
		 *            potential duplicates already in the database
		 */
		public DuplicateSubjects(TestInfo subject, List<SubjectInfo> matches) {
			this.test = subject;
			this.matches = matches;
		}
	}

	/**
	 * Queue of open problems. Index 0 is the one on screen, and save always removes index 0.
	 */
	private final List<DuplicateSubjects> problems = new ArrayList<DuplicateSubjects>();

	/**
	 * Resolve duplicate subjects found during test import.
	 * 
	 * @param manager
	 *            import manager that is told the number of open problems
	 */
	public DeduplicateImportedSubjects(final ImportManager manager) {
		this.manager = manager;
		JButton b;
		buttonPanel.add(b = new JButton(new AbstractAction(
			"Different Subject") {
			public void actionPerformed(ActionEvent e) {
				decide(null);
			}
		}));
		b.setMnemonic(KeyEvent.VK_D);
		b.setAlignmentX(0.0f);
	}

	@SuppressWarnings("hiding")
	private void updateProblemCount(final int count, final boolean showTest) {
		// The manager is told the count even when it is zero. The label and display change only
		// while problems remain, so the label keeps its last text after the final one.
		manager.setDupsCount(count);
		if (count > 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progress.setText(count + " to resolve");
					// Show next problem when asked or when it is the only one
					if (showTest || count == 1)
						showTest();
				}
			});
		}
	}

	/**
	 * Add a set of duplicate subjects found during test import
	 * 
	 * @param subject
	 *            Source subject that needs completed before importing
	 * @param matches
	 *            potential duplicates already in the database
	 */
	public void addProblem(TestInfo subject, List<SubjectInfo> matches) {
		problems.add(new DuplicateSubjects(subject, matches));
		// Adding behind the current problem leaves the display alone, unless it is the only
		// problem.
		updateProblemCount(problems.size(), false);
	}

	/**
	 * Add a set of duplicate subjects found during test import<br/>
	 * <i>Special handling: these results are put at the front of the
	 * queue</i>
	 * 
	 * @param subject
	 *            Source subject that needs completed before importing
	 * @param matches
	 *            potential duplicates already in the database
	 */
	public void addFirstProblem(TestInfo subject, List<SubjectInfo> matches) {
		// The new problem goes to the head and is shown at once. The one on screen stays queued
		// behind it.
		problems.add(0, new DuplicateSubjects(subject, matches));
		updateProblemCount(problems.size(), true);
		importantProblemCount++;
	}

	private void showTest() {
		if (problems.isEmpty())
			return;
		DuplicateSubjects p = problems.get(0);
		showProblem(p.test.getSubject(), p.matches);
	}

	@Override
	protected void decide(SubjectInfo target) {
		// Ignored once the queue is empty, for example after a repeated click.
		if (problems.isEmpty())
			return;
		// save removes the head first, so the count is the number left and the next head is shown.
		save(target);
		updateProblemCount(problems.size(), true);
		// This decrements on any decision, not only important ones, and never goes below zero.
		if (importantProblemCount > 0)
			importantProblemCount--;
	}

	/**
	 * Number of important duplicate problems not yet resolved<br/>
	 * <i>Include duplicates based on FirstName Lastname DoB</i> <br/>
	 * 
	 * @see <code>DeduplicateImportedSubjects.addFirstProblem</code>
	 * */
	public int getImportantProblemCount() {
		return importantProblemCount;
	}

	@Transactional
	private void save(SubjectInfo subject) {
		Session session = DB.getCurrentSession();
		final TestInfo test = problems.remove(0).test;
		// A null target means "Different Subject": the imported subject is stored as a new record.
		if (subject == null) {
			session.save(test.getSubject());
		} else {
			// Only the identity fields are copied onto the existing subject. Custom fields are
			// not.
			if (override.isSelected()) {
				SubjectInfo s = test.getSubject();
				subject.setSubjectNumber(s.getSubjectNumber());
				subject.setFirstName(s.getFirstName());
				subject.setLastName(s.getLastName());
				subject.setMale(s.isMale());
				subject.setBirthDate(s.getBirthDate());
				session.save(subject);
			}
			// The test is attached to the chosen existing subject whether or not override is set.
			test.setSubject(subject);
		}
		session.save(test);
	}

}
