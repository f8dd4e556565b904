/*
 * Adapts an observable list of test files into a table with one row per file, showing subject
 * details, test details and completion.
 */
package com.beldevia.db;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.ObservableList;
import com.beldevia.data.SubjectInfo;
import com.beldevia.file.Tova7File;

import java.text.DateFormat;

public class UninterpretedTableModel extends AbstractTableAdapter<Tova7File> {
	
	private static final DateFormat dateFormat = DateFormat.getDateInstance (DateFormat.SHORT);

	public UninterpretedTableModel (ObservableList<? extends Tova7File> sessions) {
		// The column names must stay in the order of the switch cases in getValueAt.
		super(sessions, new String[]{"Subject Number", "Name", "DOB", "Gender", "Test Date", "Test Age", "% Complete", "Filename"});
	}
	
	@Override
	public Object getValueAt(int row, int col) {
		Tova7File t = getRow (row);
		SubjectInfo s = t.getSubjectInfo();
		switch (col) {
			case 0:
				return s.getSubjectNumber();
			case 1:
				return s.getName();
			case 2:
				return dateFormat.format (s.getBirthDate().getTime());
			case 3:
				return s.isMale () ? "Male" : "Female";
			case 4:
				return dateFormat.format (t.getTestDate().getTime());
			case 5:
				return t.ageString();
			case 6:
				// Integer division truncates: 37 of 50 trials gives 3700/50 = 74, shown as "74%
				// (37/50)", and 1 of 3 shows 33%.
				int c = t.getCompletedTrialCount();
				int total = t.getTotalTrialCount();
				return (c * 100 / total) + "% (" + c + "/" + total + ")";
			case 7:
				return t.getSource();
			default: 
				return null;
		}
	}

}
