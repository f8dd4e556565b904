/*
 * Lists, by ascending date, the tests of one subject that have at least one event, and requeries
 * the whole list when that subject or any of its tests changes in a commit.
 */
package com.beldevia.db;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;

import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class SubjectTestsQueryModel extends HibernateQueryListModel<TestInfo> {
			
	public SubjectTestsQueryModel (final SubjectInfo subject, DoneListener queryListener) {
		super(TestInfo.class, queryListener);
		// Restricts the query to tests of the given subject whose events collection is not empty.
		this.setCriterion (Restrictions.conjunction().add(Restrictions.eq("subject", subject)).add(Restrictions.isNotEmpty("events")));
		
		addListener(SubjectInfo.class, new DBListener<SubjectInfo>() {
			public void changes (Collection<SubjectInfo> added, Collection<SubjectInfo> updated, Collection<SubjectInfo> deleted) {
				if (updated.contains(subject) || deleted.contains(subject))
					updateList();
			}			
		});
		
		addListener(TestInfo.class, new DBListener<TestInfo>() {
			public void changes (Collection<TestInfo> added, Collection<TestInfo> updated, Collection<TestInfo> deleted) {
				// Any added, updated or deleted test of this subject triggers a full requery
				// rather than an in-place edit.
				if (hasSubject (added) || hasSubject (updated) || hasSubject (deleted))
					updateList();
			}
			
			private boolean hasSubject (Collection<TestInfo> tests) {
				for (TestInfo t : tests)
					if (t.getSubject().equals (subject))
						return true;
				return false;
			}

		});
	}
	
	@Override
	protected Criteria createCriteria (Session session) {
		// Ascending date order is added on top of the criterion the superclass builds.
		return super.createCriteria (session).addOrder (Order.asc ("date"));
	}

}
