/*
 * Adapts a list of SubjectInfo objects to a five-column Swing table of subject number, last name,
 * first name, gender and birth date, read straight from each row's subject.
 */
package com.beldevia.db;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.ObservableList;
import com.beldevia.data.SubjectInfo;

import java.text.DateFormat;
import java.util.List;

/**
 * A simple table model that displays subjects.
 */

public class SimpleSubjectTableModel
	extends AbstractTableAdapter<SubjectInfo>
{
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	private static String[] columns = {"Subject Number", "Last", "First", "Gender", "Birthdate"};

	public SimpleSubjectTableModel(ObservableList<SubjectInfo> subjects)
	{
		super(subjects, columns);
	}

	public SimpleSubjectTableModel(List<SubjectInfo> subjects)
	{
		// A plain List is wrapped in an ArrayListModel so the adapter receives a ListModel.
		super(new ArrayListModel<SubjectInfo>(subjects), columns);
	}

	public Object getValueAt(int row, int col)
	{
		SubjectInfo s = getRow(row);

		switch (col)
		{
			case 0:
				return s.getSubjectNumber();
			case 1:
				return s.getLastName();
			case 2:
				return s.getFirstName();
			case 3:
				// Any subject not flagged male shows as Female.
				return s.isMale() ? "Male" : "Female";
			case 4:
				// Birth dates use the locale's short date style, formatted from the calendar's
				// Date.
				return dateFormat.format(s.getBirthDate().getTime());
			default:
				return null;
		}
	}
}
