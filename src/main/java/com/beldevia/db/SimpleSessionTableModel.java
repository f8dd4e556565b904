/*
 * Adapts a list of SessionInfo objects to a five-column Swing table of session number, subject
 * name, gender, test date and test age, computing each cell from the row's session and its
 * subject.
 */
package com.beldevia.db;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.ObservableList;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;

import java.text.DateFormat;
import java.util.List;

import javax.swing.ListModel;

/**
 * A simple table model that displays sessions along with their subjects.
 */

public class SimpleSessionTableModel
	extends AbstractTableAdapter<SessionInfo>
{
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	private static String[] columns = {
			"Session Number", "Name", "Gender", "Test Date", "Test Age"
		};

	public SimpleSessionTableModel(ObservableList<? extends SessionInfo> sessions)
	{
		// The observable list is passed to the adapter as its ListModel through a raw cast.
		super((ListModel)sessions, columns);
	}

	public SimpleSessionTableModel(List<? extends SessionInfo> sessions)
	{
		super(new ArrayListModel<SessionInfo>(sessions), columns);
	}

	public Object getValueAt(int row, int col)
	{
		SessionInfo s = getRow(row);

		switch (col)
		{
			case 0:
				return s.getSession();
			case 1:
				return s.getSubject().getName();
			case 2:
				// Any subject not flagged male is shown as Female.
				return s.getSubject().isMale() ? "Male" : "Female";
			case 3:
				// Test dates use the locale's short date style, formatted from the calendar's
				// Date.
				return dateFormat.format(s.getDate().getTime());
			case 4:
				return SubjectInfo.ageString(s.getAge());
			default:
				return null;
		}
	}
}
