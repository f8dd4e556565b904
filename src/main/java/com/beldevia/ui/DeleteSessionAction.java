/*
 * Deletes test sessions, listing each session with its subject's last name, first name and sex,
 * the date and the age in the confirmation table. Each TestInfo is loaded and then deleted through
 * the current database session.
 */
package com.beldevia.ui;

import com.beldevia.data.Columns;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

public class DeleteSessionAction extends DeleteAction<TestInfo> {
	public DeleteSessionAction(String label, Selection<TestInfo> testSelection) {
		super(label, testSelection, "session",
			Columns.SessionColumns.session,
			new Columns.SessionSubjectColumn(Columns.SubjectColumns.lastName),
			new Columns.SessionSubjectColumn(Columns.SubjectColumns.firstName),
			new Columns.SessionSubjectColumn(Columns.SubjectColumns.male),
			Columns.SessionColumns.date,
			Columns.SessionColumns.age);
	}

	@Override
	@Transactional
	protected void delete(final TestInfo session) {
		 // load() yields the persistent object that the current session is asked to delete.
		 DB.getCurrentSession().delete(session.load());
	}
}
