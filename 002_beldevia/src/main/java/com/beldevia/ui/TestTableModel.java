/*
 * Supplies a five-column table of one subject's tests. The tests are loaded by a Hibernate
 * criteria query that keeps only that subject's tests with at least one event and sorts them by
 * date, oldest first. The model registers with the SubjectTestModel singleton, so change
 * notifications re-run the query through updateList.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.HibernateQueryTableModel;
import com.beldevia.db.SubjectTestListener;
import com.beldevia.db.SubjectTestModel;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class TestTableModel extends HibernateQueryTableModel<TestInfo> implements
		SubjectTestListener {

	private final SubjectInfo subject;

	public TestTableModel(SubjectInfo subject) {
		super(TestInfo.class);
		this.subject = subject;
		// setCriterion reads the subject field, so it must run after the assignment above.
		setCriterion();
		SubjectTestModel.getInstance().addListener(this);
	}

	protected Object getValueFrom(TestInfo t, int col) {
		switch (col) {
		case 0:
			return t.getSession();
		case 1:
			return t.isVisual() ? "Visual" : "Auditory";
		case 2:
			return t.getDate();
		case 3:
			return t.getAge();
		case 4:
			return t.getTester();
		}
		// Column indexes outside 0 to 4 give null.
		return null;
	}

	public int getColumnCount() {
		return 5;
	}

	protected Criteria createCriteria(Session session) {
		return super.createCriteria(session).addOrder(Order.asc("date"));
	}

	private void setCriterion() {
		setCriterion(Restrictions.conjunction().add(
				Restrictions.eq("subject", subject)).add(
				Restrictions.isNotEmpty("events")));
	}

	public void fireTestsChanged(SubjectInfo subject) {
		// Events for other subjects are ignored; equals is called on the argument, so it must not
		// be null.
		if (subject.equals(this.subject)) {
			updateList();
		}
	}

	public void fireSubjectAdded(SubjectInfo s) {
	}

	public void fireSubjectChanged(SubjectInfo s) {
	}

	public void fireSubjectDeleted(SubjectInfo s) {

	}

	/**
	 * A change to the subject list refreshes the table whichever subject it concerns.
	 */
	public void fireSubjectsChanged() {
		updateList();
	}

	public void fireTestAdded(TestInfo t) {

	}

	public void fireTestChanged(TestInfo t) {

	}

	public void fireTestDeleted(TestInfo t) {

	}
}
