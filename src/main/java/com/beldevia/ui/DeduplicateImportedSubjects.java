package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.hibernate.Session;

/**
 * Import tab for imported subjects that may already be stored: each queued problem is shown in a
 * ResolveDuplicateSubjects panel until the user picks a stored subject or a different subject.
 */
public class DeduplicateImportedSubjects extends ImportTab {

	private final JLabel progress = new JLabel();

	private final ImportManager manager;

	/**
	 * Number of important duplicate problems not yet resolved<br/>
	 * <i>Include duplicates based on FirstName Lastname DoB</i>
	 * */
	int importantProblemCount = 0;

	/**
	 * One queued problem: the test whose subject is unresolved and the candidate matches already
	 * stored.
	 */
	private static class DuplicateSubjects {
		public final TestInfo test;
		public final List<SubjectInfo> matches;
		/** The imported subject; for a subject read without tests, test is null. */
		public final SubjectInfo subject;
		public final String source;

		/**
		 * Represents duplicate subjects found during test import
		 * 
		 * @param test
		 *            Source test whose subject needs completed before importing
		 * @param matches
		 *            potential duplicates already in the database
		 */
		public DuplicateSubjects(TestInfo test, List<SubjectInfo> matches) {
			this.test = test;
			this.matches = matches;
			this.subject = test.getSubject();
			this.source = test.getImportFile();
		}

		public DuplicateSubjects(SubjectInfo subject, String source, List<SubjectInfo> matches) {
			this.test = null;
			this.matches = matches;
			this.subject = subject;
			this.source = source;
		}
	}

	/**
	 * Queue of open problems. Index 0 is the one on screen, and save always removes index 0.
	 */
	private final List<DuplicateSubjects> problems =
		Collections.synchronizedList(new ArrayList<DuplicateSubjects>());

	/** Shows the problem at the head of the queue and hands the user's choice to decide. */
	private final ResolveDuplicateSubjects resolver = new ResolveDuplicateSubjects() {
		@Override
		protected void decide(SubjectInfo target) {
			DeduplicateImportedSubjects.this.decide(target);
		}
	};

	/**
	 * Resolve duplicate subjects found during test import.
	 * 
	 * @param manager
	 *            import manager that is told the number of open problems
	 */
	public DeduplicateImportedSubjects(final ImportManager manager) {
		this.manager = manager;
		setLayout(new BorderLayout());
		add(progress, BorderLayout.NORTH);
		add(resolver, BorderLayout.CENTER);
		JButton b;
		resolver.buttonPanel.add(b = new JButton(new AbstractAction(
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
		// The manager is told the count even when it is zero; once none remain, the display is
		// cleared.
		manager.setCountForTab(this);
		if (count == 0) {
			// Nothing is left to decide, so the last problem is taken off the screen.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progress.setText("");
					resolver.removeAll();
					resolver.repaint();
				}
			});
			manager.nextTab();
		}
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

	public void addProblem(TestInfo test) {
		addProblem(test, ResolveDuplicateSubjects.getMatchingSubjectsList(test.getSubject(), true));
	}

	/**
	 * Add a subject read without tests (from a backup) that may already be stored
	 */
	public void addProblem(SubjectInfo subject, String source) {
		problems.add(new DuplicateSubjects(subject, source,
				ResolveDuplicateSubjects.getMatchingSubjectsList(subject, true)));
		updateProblemCount(problems.size(), false);
	}

	public void addFirstProblem(TestInfo test) {
		addFirstProblem(test, ResolveDuplicateSubjects.getMatchingSubjectsList(test.getSubject(), true));
	}

	/**
	 * Add a set of duplicate subjects found during test import
	 * 
	 * @param test
	 *            Source test whose subject needs completed before importing
	 * @param matches
	 *            potential duplicates already in the database
	 */
	public void addProblem(TestInfo test, List<SubjectInfo> matches) {
		problems.add(new DuplicateSubjects(test, matches));
		// Adding behind the current problem leaves the display alone, unless it is the only
		// problem.
		updateProblemCount(problems.size(), false);
	}

	/**
	 * Add a set of duplicate subjects found during test import<br/>
	 * <i>Special handling: these results are put at the front of the
	 * queue</i>
	 * 
	 * @param test
	 *            Source test whose subject needs completed before importing
	 * @param matches
	 *            potential duplicates already in the database
	 */
	public void addFirstProblem(TestInfo test, List<SubjectInfo> matches) {
		// The new problem goes to the head and is shown at once. The one on screen stays queued
		// behind it.
		problems.add(0, new DuplicateSubjects(test, matches));
		updateProblemCount(problems.size(), true);
		importantProblemCount++;
	}

	private void showTest() {
		if (problems.isEmpty())
			return;
		DuplicateSubjects p = problems.get(0);
		resolver.showProblem(p.subject, p.matches);
	}

	/**
	 * The stored subject that has the same subject number, names, sex and birth date as the
	 * imported one, or null.
	 */
	public static SubjectInfo findIdenticalSubject(SubjectInfo subject, List<SubjectInfo> matches) {
		for (SubjectInfo s : matches) {
			if (s.getSubjectNumber() == subject.getSubjectNumber()
					&& equal(s.getFirstName(), subject.getFirstName())
					&& equal(s.getLastName(), subject.getLastName())
					&& s.isMale() == subject.isMale()
					&& equal(s.getBirthDate(), subject.getBirthDate())) {
				return s;
			}
		}
		return null;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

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

	/** The imported subject of each open problem, in queue order. */
	final List<SubjectInfo> importedSubjects = new AbstractList<SubjectInfo>() {
		public SubjectInfo get(int index) {
			return problems.get(index).subject;
		}

		public int size() {
			return problems.size();
		}
	};

	/** Saves the head problem with the replace option set as given. */
	void save(SubjectInfo subject, boolean replaceSubjectInfo) {
		resolver.override.setSelected(replaceSubjectInfo);
		save(subject);
	}

	void updateProblemCount(boolean showTest) {
		updateProblemCount(problems.size(), showTest);
	}

	@Transactional
	private void save(SubjectInfo subject) {
		Session session = DB.getCurrentSession();
		final DuplicateSubjects problem = problems.remove(0);
		final TestInfo test = problem.test;
		// A null target means "Different Subject": the imported subject is stored as a new record.
		if (subject == null) {
			session.save(problem.subject);
		} else {
			// Only the identity fields are copied onto the existing subject. Custom fields are
			// not.
			if (resolver.override.isSelected()) {
				SubjectInfo s = problem.subject;
				subject.setSubjectNumber(s.getSubjectNumber());
				subject.setFirstName(s.getFirstName());
				subject.setLastName(s.getLastName());
				subject.setMale(s.isMale());
				subject.setBirthDate(s.getBirthDate());
				session.update(subject);
			}
			// The test is attached to the chosen existing subject whether or not override is set.
			if (test != null)
				test.setSubject(subject);
		}
		if (test != null)
			session.save(test);
		manager.setFileDeduped(problem.source);
	}

	@Override
	public String getTabCaption() {
		return "Resolve Duplicate Subjects (" + problems.size() + ")";
	}

	@Override
	public int getIssueCount() {
		return problems.size();
	}

	@Override
	public boolean isEmpty() {
		return problems.isEmpty();
	}

}
