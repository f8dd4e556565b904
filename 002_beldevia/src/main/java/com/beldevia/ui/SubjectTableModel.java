/*
 * A table model of subjects, loaded through Hibernate queries, with five fixed columns plus one
 * column for each custom subject field definition. The search box becomes a Hibernate criterion
 * through setSearchTerm and createCriteria. Sorting goes through one shared SubjectComparator,
 * which reads the same column layout as getValueAt. The model listens to SubjectTestModel: a
 * subjects change reloads the rows, and a field-definition change rebuilds the custom column map.
 */
package com.beldevia.ui;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.FieldDefListener;
import com.beldevia.db.HibernateQueryTableModel;
import com.beldevia.db.QueryThread;
import com.beldevia.db.SubjectTestListener;
import com.beldevia.db.SubjectTestModel;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.awt.Component;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class SubjectTableModel extends HibernateQueryTableModel<SubjectInfo> implements SubjectTestListener,
    FieldDefListener, HierarchicalTableModel {
  /**
   * The ordinal of each constant is its column index, so every column from custom.ordinal() (5)
   * onward is a custom field.
   */
  public static enum Models {
    subject, lastName, firstName, birthDate, male, custom
  }

  /**
   * Each column has its own ordering, and `reverse` simply negates the result. For column 4,
   * females (0) sort before males (1) in ascending order.
   */
  class SubjectComparator implements Comparator<SubjectInfo> {
    int column = 1;
    boolean reverse = false;

    public void sortBy(int column, boolean reverse) {
      this.column = column;
      this.reverse = reverse;
    }

    public int compare(SubjectInfo s1, SubjectInfo s2) {
      int c = 0;
      switch (column) {
      case 0:
        c = s1.getSubject() - s2.getSubject();
        break;
      case 1:
        c = compare(s1.getLastName(), s2.getLastName());
        break;
      case 2:
        c = compare(s1.getFirstName(), s2.getFirstName());
        break;
      case 3:
        c = s1.getBirthDate().compareTo(s2.getBirthDate());
        break;
      case 4:
        c = (s1.isMale() ? 1 : 0) - (s2.isMale() ? 1 : 0);
        break;
      default:
        c = compare(customField(s1, column), customField(s2, column));
        break;
      }
      return reverse ? -c : c;
    }

    /**
     * Null strings sort before any non-null string, and two nulls compare equal, so subjects
     * without a value group at the start.
     */
    private int compare(String s1, String s2) {
      if (s1 == null) {
        return (s2 == null ? 0 : -1);
      } else if (s2 == null) {
        return 1;
      } else {
        return s1.compareTo(s2);
      }
    }
  }

  private static final SmartCalendarFormat dateFormat = SmartCalendarFormat.getDateInstance(-1);

  /**
   * Maps a custom column index to its field definition by subtracting Models.custom.ordinal(). For
   * example, column 7 maps to modelToCustom[2].
   */
  private FieldDef[] modelToCustom;

  public SubjectTableModel(QueryThread queries) {
    super(SubjectInfo.class, queries, Models.values());
    String[] columns = Prefs.getPrefs().getSubjectColumns();
    boolean name = false;
    for (String c : columns) {
      if (c.equals("lastName")) {
        name = true;
        break;
      }
    }
    // The default sort is last name (column 1) when the preferences show a "lastName" column, and
    // the subject number (column 0) otherwise.
    defaultSort(name ? 1 : 0, false);
    setCriterion(null);
    initCustom();
    // The casts choose between addListener overloads, so the model is registered once for each
    // listener type.
    SubjectTestModel.getInstance().addListener((SubjectTestListener) this);
    SubjectTestModel.getInstance().addListener((FieldDefListener) this);
  }

  private void initCustom() {
    List<FieldDef> defs = PreferencesFrame.fieldData("SubjectFieldDef");
    // drop null entries from the list
    while (defs.remove(null))
      ;
    modelToCustom = defs.toArray(new FieldDef[defs.size()]);
  }

  private String customField(SubjectInfo s, int column) {
    Map<FieldDef, String> f = s.getCustomFields();
    if (f == null) {
      return null;
    }
    // Throws if column is below 5 or past the end of modelToCustom. A subject with no custom-field
    // map yields null.
    return f.get(modelToCustom[column - Models.custom.ordinal()]);
  }

  /**
   * Returns null when no definition has that name. Otherwise the spec carries the model column
   * index, which is the array position plus 5.
   */
  public PreferencesFrame.ColumnSpec specForCustomField(String name) {
    for (int i = 0; i < modelToCustom.length; i++) {
      if (modelToCustom[i].getName().equals(name)) {
        return new PreferencesFrame.CustomColumn(i + Models.custom.ordinal(), modelToCustom[i]);
      }
    }
    return null;
  }

  public Object getValueAt(int row, int col) {
    SubjectInfo s = getRow(row);
    switch (col) {
    case 0:
      return new Integer(s.getSubject());
    case 1:
      return s.getLastName();
    case 2:
      return s.getFirstName();
    case 3:
      return s.getBirthDate();
    case 4:
      return s.isMale() ? "Male" : "Female";
    default:
      return customField(s, col);
    }
  }

  private final SubjectComparator comparator = new SubjectComparator();

  /**
   * Every call reconfigures and returns the same comparator instance, so a comparator obtained
   * earlier also changes its ordering.
   */
  public Comparator<SubjectInfo> getComparator(int column, boolean reverse) {
    comparator.sortBy(column, reverse);
    return comparator;
  }

  public Component getChild(int row) {
    return new SubjectBox(getRow(row), queries);
  }

  public void setSearchTerm(String term) {
    // A null or blank term clears the filter, so all subjects match.
    term = term == null ? "" : term.trim();
    if (term.length() == 0) {
      setCriterion(null);
      return;
    }
    Disjunction d = Restrictions.disjunction();
    // Splitting on a single space leaves empty tokens between repeated spaces. createCriteria
    // returns null for these, and they are skipped. The terms are ORed, so a subject matching any
    // one term is listed.
    for (String t : term.split(" ")) {
      Criterion c = createCriteria(t);
      if (c != null) {
        d.add(c);
      }
    }
    setCriterion(d);
  }

  /*
   * one criterion for the subject's name or id another criterion for the test date
   * or the subject's date of birth
   */
  private static Criterion createCriteria(String term) {
    if (term == null) {
      return null;
    }
    term = term.trim();
    if (term.length() == 0) {
      return null;
    }
    try {
      // A term that parses as a date returns here. It matches subjects born on that date, or
      // subjects with a session from that instant to one day later. It never reaches the name
      // search.
      Calendar date = (Calendar) dateFormat.parseObject(term);
      Calendar end = (Calendar) date.clone();
      end.add(Calendar.DATE, 1);
      DetachedCriteria s = DetachedCriteria.forClass(SessionInfo.class).setProjection(
          Projections.property("subject")).add(Restrictions.between("date", date, end));
      return Restrictions.disjunction().add(Restrictions.eq("birthDate", date)).add(
          Subqueries.propertyIn("subjectid", s));
    } catch (ParseException e) {
      // not a date; fall through to the text search
    }
    // Partial last name or first name
    Junction or = Restrictions.disjunction().add(
        Restrictions.ilike("lastName", term, MatchMode.ANYWHERE)).add(
        Restrictions.ilike("firstName", term, MatchMode.ANYWHERE));
    try {
      // Added only when the whole term is an integer, as in "42".
      or.add(Restrictions.eq("subject", Integer.parseInt(term)));
    } catch (NumberFormatException e) {
      // not a subject number
    }
    // Custom subject fields
    or.add(Restrictions.sqlRestriction("subjectid in (select subjectid from customFields"
      + " where elt like ?)", "%" + term + "%", Hibernate.STRING));
    // Custom test fields
    or
        .add(Restrictions
            .sqlRestriction("subjectid in (select subjectid from sessions"
              + " where sessionid in (select sessionid from sessionCustomFields"
              + " where elt like ?))", "%" + term + "%", Hibernate.STRING));
    return or;
  }

  public void fireSubjectsChanged() {
    updateList();
  }

  public void fireTestsChanged(SubjectInfo subject) {
  }

  public void fireFieldDefsChanged() {
    // Only the column map is rebuilt. The loaded rows are not reloaded here.
    initCustom();
  }
}
