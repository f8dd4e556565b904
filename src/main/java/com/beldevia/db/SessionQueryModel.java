/*
 * Keeps a live list of tests matching a session search and reacts to committed database changes.
 * Test changes go through SessionsChanged, and subject changes patch or drop cached tests in place
 * instead of requerying.
 */
package com.beldevia.db;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class SessionQueryModel extends HibernateQueryListModel<TestInfo> {
	
	public SessionQueryModel() {
		this (null);
	}
	
	class SessionsChanged extends ResultsChanged {

		@Override
		public void changes(Collection<TestInfo> added, Collection<TestInfo> updated, Collection<TestInfo> deleted) {
			// An updated test not in the cache but with tookTest() true is first fired as a single
			// addition. After that the whole batch, including that test in updated, goes to the
			// inherited handler.
			for (TestInfo s : updated)
				if (cache.indexOf(s) < 0 && s.tookTest()) {
					// an updated test not yet listed is treated as newly added
					Set<TestInfo> none = Collections.emptySet();
					super.changes(Collections.singleton(s), none, none);
				}
			super.changes(added, updated, deleted);
		}
	}
		
	public SessionQueryModel(final DoneListener queryListener) {
		super(TestInfo.class, queryListener);
		addListener(TestInfo.class, new SessionsChanged());
		addListener(SubjectInfo.class, new DBListener<SubjectInfo>() {

			@Override
			public void changes(Collection<SubjectInfo> added, Collection<SubjectInfo> updated, Collection<SubjectInfo> deleted) {
				
				// Additions of subjects cannot affect listed tests, so an event carrying only
				// additions is ignored.
				if (deleted.isEmpty() && updated.isEmpty()) return;
							
				// i is the row index of the current cached test, advanced only when the test
				// stays. For example, with cache [a,b,c] and b's subject deleted, b is removed at
				// row 1 and c becomes row 1.
				int i = 0;
				for (Iterator<TestInfo> iter = cache.iterator(); iter.hasNext(); ) {	
					TestInfo t = iter.next();
					// contains matches by equals. The inner loop then swaps in the updated
					// instance when the cached test still holds a different object.
					if (updated.contains(t.getSubject())) {
						for (SubjectInfo s : updated)
							if (s.equals(t.getSubject()))
								// replace with the updated copy to avoid seeing stale data in the session list
								if (t.getSubject() != s)
									t.setSubject(s);
						fireContentsChanged(SessionQueryModel.this, i, i);
					}
					if (deleted.contains(t.getSubject())) {
						iter.remove();
						fireIntervalRemoved(SessionQueryModel.this, i, i);
					}
					else
						i++;
				}
			}			
		});
		setSearchTerm(null);	
	}
	
	public void setSearchTerm (String term) {
		setCriterion (QueryParser.sessions (term));
	}

}
