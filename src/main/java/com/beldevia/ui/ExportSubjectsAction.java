package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Restrictions;

/**
 * Opens an export frame for all sessions of the selected subjects when performed.
 */
public class ExportSubjectsAction extends MultiSelectionAction<SubjectInfo> {
	/**
	 * Create a new export subjects action with the given label to
	 * export the sessions of the subjects in the given selection.
	 *
	 * @param label
	 * @param selection
	 */
	public ExportSubjectsAction(String label, Selection<SubjectInfo> selection) {
		super(label, selection);
	}

	@Override
	protected void perform(List<SubjectInfo> selections) {
		new ExportFrame(testsFor(selections));
	}

	@Transactional
	private List<TestInfo> testsFor(List<SubjectInfo> subjects) {
		List<TestInfo> tests = new ArrayList<TestInfo>();
		for (SubjectInfo subject : subjects)
			tests.addAll(DB.query(TestInfo.class, Restrictions.eq("subject", subject)));
		return tests;
	}
}
