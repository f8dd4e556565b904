/*
 * Lets the user resolve an edited subject against the stored subjects that match it, shown in its
 * own TFrame. "Different Subject" saves the edited subject and reports it to the SubjectEvent.
 * When decide is given a stored subject, it can copy the edited fields onto that subject, moves
 * the edited subject's sessions to it, and deletes the edited subject. Both paths then close the
 * frame and the parent window, while Cancel closes only the frame.
 */
package com.beldevia.ui;

import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectEvent;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class DeduplicateEditedSubjectFrame extends ResolveDuplicateSubjects {

	private SubjectInfo dupSubject;// Known duplicate

	private final Window parent;

	private final SubjectEvent done;

	private final TFrame frame;

	public TFrame getFrame() {
		return frame;
	}

	public DeduplicateEditedSubjectFrame(Window parent, SubjectEvent done) {
		this.parent = parent;
		this.done = done;
		frame = new TFrame("Resolve Duplicates");
		frame.add(this);
		JButton b;
		buttonPanel.add(b = new JButton(
			new AbstractAction("Different Subject") {
				public void actionPerformed(ActionEvent e) {
					save();
					if (done != null)
						done.withSubject(dupSubject);
					frame.dispose();
					if (parent != null)
						parent.dispose();
				}
			}));
		buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		}));
		b.setAlignmentX(0.0f);
		frame.pack();
		frame.setLocationRelativeTo(null);
	}

	/** Shows the edited subject beside the stored subjects that match it. */
	public DeduplicateEditedSubjectFrame(Window parent, SubjectInfo subject, SubjectEvent done) {
		this(parent, done);
		showProblem(subject, getMatchingSubjectsList(subject, true));
		// The location is set again because showProblem repacked the frame to fit the shown
		// subjects.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	@Transactional
	private void save() {
		Session session = DB.getCurrentSession();
		// Save new duplicate subject to db for later use
		session.saveOrUpdate(dupSubject);
	}

	@Override
	public void showProblem(SubjectInfo first, List<SubjectInfo> matches) {
		super.showProblem(first, matches);
		// Both save and decide read dupSubject, so it must be set before either runs; the
		// two-argument constructor leaves it null.
		dupSubject = first;
		frame.pack();
	}

	@Override
	@Transactional
	protected void decide(SubjectInfo target) {
		Session session = DB.getCurrentSession();
		if (override.isSelected()) {// Make changes to duplicate
			// subject permanent
			target.setSubjectNumber(dupSubject.getSubjectNumber());
			target.setFirstName(dupSubject.getFirstName());
			target.setLastName(dupSubject.getLastName());
			target.setMale(dupSubject.isMale());
			target.setBirthDate(dupSubject.getBirthDate());
			// putAll keeps those custom fields of target that the edited subject lacks; keys
			// present in both take the edited subject's values.
			target.getCustomFields().putAll(dupSubject.getCustomFields());
			session.update(target);
		}
		if (dupSubject.getId() != null) {// Do not delete if new subject
			// LockMode.NONE reattaches the detached dupSubject to this session without locking, so
			// the query by subject and the delete below can use it.
			session.lock(dupSubject, LockMode.NONE);
			for (SessionInfo s : DB.query(SessionInfo.class, Restrictions.eq(
				"subject", dupSubject))) {
				s.setSubject(target);
				session.update(s);
			}
			// Sessions were moved to target first, so after this delete none of them still points
			// at dupSubject.
			session.delete(dupSubject);
		}
		if (done != null)
			done.withSubject(target);
		frame.dispose();
		if (parent != null)
			parent.dispose();
	}

}
