/*
 * Deletes subjects, listing number, name, sex and birth date in the confirmation table. For each
 * subject it first deletes every session whose subject matches, then the subject itself, all
 * through one database session.
 */
package com.beldevia.ui;

import com.beldevia.data.Columns;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class DeleteSubjectAction extends DeleteAction<SubjectInfo> {
	public DeleteSubjectAction(String label, Selection<SubjectInfo> subjectSelection) {
		super(label, subjectSelection, "subject",
			Columns.SubjectColumns.subject,
			Columns.SubjectColumns.lastName,
			Columns.SubjectColumns.firstName,
			Columns.SubjectColumns.male,
			Columns.SubjectColumns.birthDate);
	}

	@Override
	@Transactional
	protected void delete(SubjectInfo subject) {
		Session session = DB.getCurrentSession();
		// The parameter is replaced by the loaded object so that both the query and the final
		// delete use it.
		subject = subject.load();
		// delete all test sessions of the subject
		// before deleting the subject itself
		List<SessionInfo> sessions = DB.query(SessionInfo.class, Restrictions.eq("subject", subject));
		for (SessionInfo s : sessions) {
			session.delete(s);
		}
		session.delete(subject);
	}
}
