/*
 * Describes table columns for subjects, test sessions and custom field definitions. Each
 * ColumnSpec supplies a name, a header through toString, a protected-data flag, a Swing
 * TableColumn for a model index, a value extractor and the value's class. Three enums cover the
 * fixed fields, SessionSubjectColumn reuses a subject column against a session's subject, and
 * CustomColumn reads user-defined fields from a CustomFieldContainer's map. Each getField returns
 * null when handed an object of a type it does not read.
 */
package com.beldevia.data;

import com.beldevia.ui.binding.AgeRenderer;
import com.beldevia.ui.binding.BooleanRenderer;
import com.beldevia.ui.binding.DateRenderer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class Columns {
  /**
   * getFieldClass gives the declared type of what getField returns for an object of the matching
   * type.
   */
  public interface ColumnSpec {
    String name();
    String toString();
    boolean isProtected();
    TableColumn toTableColumn(int index);
    Object getField(Object obj);
    Class<?> getFieldClass();
  }

  public static enum SubjectColumns implements ColumnSpec {
    subject("Subject Number", null, Integer.class),
    lastName("Last", null, String.class),
    firstName("First", null, String.class),
    /**
     * Enum constants are singletons, so this one renderer instance is shared by every TableColumn
     * built for the column.
     */
    birthDate("Birthdate", new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT)), Calendar.class),
    age("Current Age", new AgeRenderer(), Double.class),
    male("Gender", new BooleanRenderer("Male", "Female"), Boolean.class);

    private final String header;
    private final TableCellRenderer renderer;
    private final Class<?> klass;

    private SubjectColumns(String header, TableCellRenderer renderer, Class<?> klass) {
      this.header = header;
      this.renderer = renderer;
      this.klass = klass;
    }

    public String toString() {
      return header;
    }

    /**
     * Only the first and last names count as protected; every other subject column returns false.
     */
    public boolean isProtected() {
      if (this == firstName || this == lastName)
        return true;
      else
        return false;
    }

    /**
     * A null renderer, as for subject, lastName and firstName, leaves the column without its own
     * renderer, so JTable falls back to its default renderer for the column class.
     */
    public TableColumn toTableColumn(int index) {
      TableColumn column = new TableColumn(index);
      column.setHeaderValue(header);
      column.setCellRenderer(renderer);
      return column;
    }

    public Object getField(Object obj) {
      if (obj instanceof SubjectInfo) {
        SubjectInfo subject = (SubjectInfo)obj;
        switch (this) {
        case subject:   return subject.getSubjectNumber();
        case lastName:  return subject.getLastName();
        case firstName: return subject.getFirstName();
        case birthDate: return subject.getBirthDate();
        case age:       return subject.getAge();
        case male:      return subject.isMale();
        }
      }
      // Reached only when obj is not a SubjectInfo, because the switch returns for every constant.
      return null;
    }

    public Class<?> getFieldClass() {
      return klass;
    }
  }

  public static enum SessionColumns implements ColumnSpec {
    session("Session Number", null, Integer.class),
    date("Test Date", new DateRenderer(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)), Calendar.class),
    importDate("Import Date", new DateRenderer(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)), Calendar.class),
    importFile("Import File", null, String.class),
    serialNumber("Serial Number", null, Integer.class),
    /**
     * testType renders the isVisual flag: true shows Visual and false shows Auditory.
     */
    testType("Test Type", new BooleanRenderer("Visual", "Auditory"), Boolean.class),
    tester("Tester", null, String.class),
    /**
     * Shares the name age with SubjectColumns.age; once wrapped in SessionSubjectColumn the
     * subject one is named subject_age, so the two stay distinct by name.
     */
    age("Test Age", new AgeRenderer(), Double.class);

    private final String header;
    private final TableCellRenderer renderer;
    private final Class<?> klass;

    private SessionColumns(String header, TableCellRenderer renderer, Class<?> klass) {
      this.header = header;
      this.renderer = renderer;
      this.klass = klass;
    }

    public String toString() {
      return header;
    }

    public boolean isProtected() {
      return false;
    }

    public TableColumn toTableColumn(int index) {
      TableColumn column = new TableColumn(index);
      column.setHeaderValue(header);
      column.setCellRenderer(renderer);
      return column;
    }

    public Object getField(Object obj) {
      if (obj instanceof TestInfo) {
        TestInfo session = (TestInfo)obj;
        switch (this) {
        case session:       return session.getSession();
        case date:          return session.getDate();
        case importDate:    return session.getImportDate();
        case importFile:    return session.getImportFile();
        case serialNumber:  return session.getSerial();
        case testType:      return session.isVisual();
        case tester:        return session.getTester();
        case age:           return session.getAge();
        }
      }
      return null;
    }

    public Class<?> getFieldClass() {
      return klass;
    }
  }

  public static enum FieldDefColumns implements ColumnSpec {
    name("Field", null, String.class),
    /**
     * phi shows the field definition's personal flag as Yes or No.
     */
    phi("Protected Health Information", new BooleanRenderer("Yes", "No"), Boolean.class);

    private final String header;
    private final TableCellRenderer renderer;
    private final Class<?> klass;

    private FieldDefColumns(String header, TableCellRenderer renderer, Class<?> klass) {
      this.header = header;
      this.renderer = renderer;
      this.klass = klass;
    }

    public String toString() {
      return header;
    }

    public boolean isProtected() {
      return false;
    }

    public TableColumn toTableColumn(int index) {
      TableColumn column = new TableColumn(index);
      column.setHeaderValue(header);
      column.setCellRenderer(renderer);
      return column;
    }

    public Object getField(Object obj) {
      if (obj instanceof FieldDef) {
        FieldDef field = (FieldDef)obj;
        switch (this) {
        case name:  return field.getName();
        case phi:   return field.isPersonal();
        }
      }
      return null;
    }

    public Class<?> getFieldClass() {
      return klass;
    }
  }

  /**
   * Adapts a subject column for session rows: header, renderer, type and protection come from the
   * wrapped spec, while the value is read from the session's subject.
   */
  public static class SessionSubjectColumn implements ColumnSpec {
    private final ColumnSpec base;

    public SessionSubjectColumn(ColumnSpec base) {
      this.base = base;
    }

    /**
     * For example, wrapping SubjectColumns.lastName gives subject_lastName, which differs from the
     * bare column name lastName.
     */
    public String name() {
      return "subject_" + base.name();
    }

    public String toString() {
      return base.toString();
    }

    public boolean isProtected() {
      return base.isProtected();
    }

    public TableColumn toTableColumn(int index) {
      return base.toTableColumn(index);
    }

    /**
     * A null subject fails the wrapped enum's instanceof check, so it yields null rather than an
     * exception.
     */
    public Object getField(Object obj) {
      if (obj instanceof TestInfo)
        return base.getField(((TestInfo)obj).getSubject());
      else
        return null;
    }

    public Class<?> getFieldClass() {
      return base.getFieldClass();
    }

    /**
     * Two wrappers are equal when they wrap equal specs, and hashCode matches this, so wrappers
     * can be found by value in maps and lists.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SessionSubjectColumn))
        return false;
      else
        return base.equals(((SessionSubjectColumn)o).base);
    }

    @Override
    public int hashCode() {
      return base.hashCode();
    }
  }

  /**
   * One column per custom FieldDef, reading values only from rows of the given container class.
   */
  public static class CustomColumn<T extends CustomFieldContainer> implements ColumnSpec {
    private final Class<T> container;
    private final FieldDef field;

    public CustomColumn(Class<T> container, FieldDef field) {
      this.container = container;
      this.field = field;
    }

    public String name() {
      return "custom_" + toString();
    }

    public String toString() {
      return field.getName();
    }

    public boolean isProtected() {
      return field.isPersonal();
    }

    /**
     * No renderer is set, so JTable's default renderer applies.
     */
    public TableColumn toTableColumn(int index) {
      TableColumn column = new TableColumn(index);
      column.setHeaderValue(toString());
      return column;
    }

    /**
     * isInstance limits reads to the configured container class; the map lookup relies on FieldDef
     * equality, which compares names only, so any definition with the same name finds the value.
     */
    public Object getField(Object obj) {
      if (container.isInstance(obj)) {
        Map<FieldDef, String> fields = ((CustomFieldContainer)obj).getCustomFields();
        if (fields != null)
          return fields.get(field);
      }
      return null;
    }

    public Class<?> getFieldClass() {
      return String.class;
    }

    /**
     * Equal when both containers are the same Class object and both fields have the same name;
     * hashCode combines the same two parts.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CustomColumn<?>))
        return false;
      CustomColumn<?> col = (CustomColumn<?>)o;
      if (this.container != col.container)
        return false;
      return this.field.equals(col.field);
    }

    @Override
    public int hashCode() {
      return container.hashCode() ^ field.hashCode();
    }
  }

}
