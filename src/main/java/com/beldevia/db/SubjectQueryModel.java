/*
 * A searchable list of subjects that reloads through the inherited ResultsChanged handler whenever
 * subjects are committed.
 */
package com.beldevia.db;

import com.beldevia.data.SubjectInfo;

public class SubjectQueryModel extends HibernateQueryListModel<SubjectInfo> {
	
	public SubjectQueryModel() {
		this(null);
	}

	public SubjectQueryModel(DoneListener queryListener) {
		super(SubjectInfo.class, queryListener);
		addListener(SubjectInfo.class, new ResultsChanged());
		setCriterion(null);
	}
	
	public void setSearchTerm (String term) {
		setCriterion (QueryParser.subjects (term));
	}

}
