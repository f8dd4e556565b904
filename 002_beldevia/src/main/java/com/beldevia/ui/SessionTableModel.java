/*
 * Backs the session table with TestInfo rows loaded through HibernateQueryTableModel, showing
 * eight fixed columns followed by one column per custom field definition, subject fields first and
 * then session fields. A search term becomes a Hibernate criterion that filters the query, and
 * sorting goes through one shared TestComparator that sortBy reconfigures. The object listens to
 * SubjectTestModel: subject or test changes reload the rows, and field definition changes rebuild
 * the custom column mapping. Custom columns are resolved by subtracting Models.custom's ordinal
 * from the column index and looking the result up in modelToCustom.
 */
package com.beldevia.ui;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.FieldDefListener;
import com.beldevia.db.HibernateQueryTableModel;
import com.beldevia.db.QueryThread;
import com.beldevia.db.SubjectTestListener;
import com.beldevia.db.SubjectTestModel;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;

public class SessionTableModel 
	extends HibernateQueryTableModel<TestInfo>
	implements SubjectTestListener, FieldDefListener {
	
	/**
	 * The declaration order fixes column indexes: ordinals 0 to 7 are the fixed columns handled by
	 * getValueAt and TestComparator, and custom (ordinal 8) is the first custom field column.
	 */
	public enum Models {
		session, date, testType, tester, subject_lastName, 
		subject_firstName, subject_birthDate, subject_male, custom
	}
	
	/**
	 * Sorts by the column last passed to sortBy, and reverse negates the result; the starting
	 * state (column 1, reversed) puts later dates first.
	 */
	class TestComparator implements Comparator<TestInfo> {
		int column = 1;
		boolean reverse = true;
		public void sortBy(int column, boolean reverse) {
			this.column = column;
			this.reverse = reverse;					
		}
		public int compare(TestInfo t1, TestInfo t2) {
			int c = 0;
			switch (column) {
			case 0: c = t1.getSession() - t2.getSession(); break;
			case 1: c = t1.getDate().compareTo(t2.getDate()); break;
			case 2: c = t1.getTestType() - t2.getTestType(); break;
			case 3: c = compare(t1.getTester(), t2.getTester()); break;
			case 4: c = compare(t1.getSubject().getLastName(), t2.getSubject().getLastName()); break;
			case 5: c = compare(t1.getSubject().getFirstName(), t2.getSubject().getFirstName()); break;
			case 6: c = t1.getSubject().getBirthDate().compareTo(t2.getSubject().getBirthDate()); break;
			case 7: c = (t1.getSubject().isMale() ? 1 : 0) - (t2.getSubject().isMale() ? 1 : 0); break;
			default:
				c = compare(customField(t1, column), customField(t2, column));
			}
			return reverse ? -c : c;
		}
		/**
		 * Null-safe string order: null sorts before any string, and two nulls are equal.
		 */
		private int compare(String s1, String s2) {
			if (s1 == null) {
				return s2 == null ? 0 : -1;
			} else if (s2 == null) {
				return 1;
			}
			return s1.compareTo(s2);
		}
	}
	
	private static final SmartCalendarFormat dateFormat =
		SmartCalendarFormat.getDateInstance(-1);
	
	/**
	 * Custom field definitions indexed by column minus Models.custom.ordinal(); entries below
	 * customSessionStart are subject fields, the rest are session fields.
	 */
	private FieldDef[] modelToCustom;
	
	public SessionTableModel(QueryThread queries) {
		super(TestInfo.class, queries, Models.values());
		
		// If the saved session columns include "date", the default is newest date first; otherwise
		// it is ascending session number.
		String[] columns = Prefs.getPrefs().getSessionColumns();
		boolean date = false;
		for (String c : columns) {
			if (c.equals("date")) {
				date = true;
				break;
			}
		}
		if (date) {
			defaultSort(1, true);
		} else {
			defaultSort(0, false);
		}
		// Starts unfiltered, the same call setSearchTerm makes for an empty term.
		setCriterion(null);
		initCustom();
		// The casts pick the addListener overload for each listener interface this class
		// implements.
		SubjectTestModel.getInstance().addListener((SubjectTestListener)this);
		SubjectTestModel.getInstance().addListener((FieldDefListener)this);
	}

	private int customSessionStart = 0;
	private void initCustom() {
		List<FieldDef> defs = PreferencesFrame.fieldData(
				"SubjectFieldDef");
		// Each remove(null) drops one null and returns false once none remain, so the loop strips
		// them all; it must run before size() so the boundary counts only real subject fields.
		while (defs.remove(null)) {}
		customSessionStart = defs.size();
		defs.addAll(PreferencesFrame.fieldData(
				"SessionFieldDef"));
		// Remove all null entries
		while (defs.remove(null)) {}
		modelToCustom = new FieldDef[defs.size()];
		defs.toArray(modelToCustom);
	}
	
	/**
	 * Example: with 2 subject and 3 session definitions, column 10 gives index 2, which is not
	 * below 2, so the value comes from the test's own custom fields, keyed by modelToCustom[2].
	 */
	private String customField(TestInfo t, int column) {
		int index = column - Models.custom.ordinal();
		Map<FieldDef, String> f = index < customSessionStart ?
			t.getSubject().getCustomFields() : t.getCustomFields(); 
		if (f == null) {
			return null;
		} else {
			return f.get(modelToCustom[index]);
		}
	}
	
	/**
	 * Returns the first definition with this name, paired with its table column index, or null if
	 * no definition has that name.
	 */
	public PreferencesFrame.ColumnSpec specForCustomField(String name) {
		for (int i = 0; i < modelToCustom.length; i++) {
			if (modelToCustom[i].getName().equals(name)) {
				return
					new PreferencesFrame.CustomColumn(i + Models.custom.ordinal(), modelToCustom[i]);
			}
		}
		return null;
	}

	public Object getValueAt(int row, int col) {
		TestInfo t = getRow(row);
		switch (col) {
		case 0: return new Integer(t.getSession());
		case 1: return t.getDate();
		case 2: return t.isVisual();
		case 3: return t.getTester();
		case 4: return t.getSubject().getLastName();
		case 5: return t.getSubject().getFirstName();
		case 6: return t.getSubject().getBirthDate();
		case 7: return t.getSubject().isMale(); 
		default: return customField(t, col);
		}
	}

	/**
	 * A single instance is reused, so a comparator returned earlier follows whatever the latest
	 * getComparator call set.
	 */
	private final TestComparator comparator = new TestComparator();

	@Override
	public Comparator<TestInfo> getComparator(int column, boolean reverse) {
		comparator.sortBy(column, reverse);
		return comparator;
	}

	/**
	 * Space-separated tokens are ORed together, so a row matches if any token matches; empty
	 * tokens from repeated spaces are dropped by createCriteria.
	 */
	public void setSearchTerm(String term) {
		term = term == null ? "" : term.trim();
		if (term.length() == 0) {
			setCriterion(null);
			return;
		}
		Disjunction d = Restrictions.disjunction();
		for (String t : term.split(" ")) {
			Criterion c = createCriteria(t);
			if (c != null) {
				d.add(c);
			}
		}
		setCriterion(d);		
	}
	
	/**
	 * A term that parses as a date matches only on date; any other term matches an equal session
	 * number when it is an integer, or a custom field containing it.
	 */
	private static Criterion createCriteria(String term) {
		if (term == null) return null;
		term = term.trim();
		if (term.length() == 0) return null;
		try {
			Calendar date = dateFormat.parseObject(term);
			Calendar end = (Calendar) date.clone();
			end.add(Calendar.DATE, 1);
			// SQL BETWEEN includes both ends, so "date" covers that whole day plus the instant at
			// the start of the next day.
			return Restrictions.between("date", date, end);
		} catch (ParseException e) {}
		Junction or = Restrictions.disjunction();
		try {
			or.add(Restrictions.eq("session", Integer.parseInt(term)));
		} catch (NumberFormatException e) {}
		// The term is bound as a parameter of the SQL pattern match
		or.add(Restrictions.sqlRestriction(
				"sessionid in (select sessionid from sessionCustomFields where elt like ?)",
				"%" + term + "%", new StringType()));
		return or;	
	}

	public void fireSubjectsChanged() {
		updateList();
	}
	public void fireTestsChanged(SubjectInfo subject) {
		updateList();
	}
	public void fireFieldDefsChanged() {
		initCustom();
	}
}
