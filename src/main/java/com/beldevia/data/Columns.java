package com.beldevia.data;

import com.beldevia.ui.binding.BooleanRenderer;
import com.beldevia.ui.binding.DateRenderer;
import com.beldevia.ui.binding.IconRenderer;
import com.beldevia.util.Period;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Definitions of existing columns for dynamical table construction.
 */
public class Columns {
	/**
	 * Definition for a single table column.
	 */
	public interface ColumnSpec {
		/**
		 * Get the id of this column.
		 * 
		 * @return this column's id.
		 */
		public String name();

		/**
		 * Get the column name for display purposes.
		 * 
		 * @return column name.
		 */
		public String toString();

		/**
		 * Is this column protected by a privacy flag.
		 * 
		 * @return <code>true</code> if this is protected, false otherwise.
		 */
		public boolean isProtected();

		/**
		 * Create a table column attesation from this definition.
		 * 
		 * @param index the required index of this column in the relavant model.
		 * @return the new table column object.
		 */
		public TableColumn toTableColumn(int index);

		/**
		 * Get the data from this object from a base object.
		 * 
		 * @param base object to query.
		 * @return 'extracted' data from base.
		 */
		public Object getField(Object base);

		/**
		 * Get the class of the values stored in the data taken by {@link #getField(Object)}
		 * 
		 * @return target object's store data class.
		 */
		public Class<?> getFieldClass();
	}

	/**
	 * Basic definition of the columns for a table of custom field definitions.
	 */
	public static enum FieldDefColumns implements ColumnSpec {
		/**
		 * Enum.name() supplies ColumnSpec.name(), so renaming a constant changes the column id.
		 */
		name("Field", null, String.class), phi("Protected Health Information", new BooleanRenderer("Yes", "No"),
				Boolean.class);

		private final String header;
		private final TableCellRenderer renderer;
		private final Class<?> klass;

		private FieldDefColumns(String header, TableCellRenderer renderer, Class<?> klass) {
			this.header = header;
			this.renderer = renderer;
			this.klass = klass;
		}

		@Override
		public String toString() {
			return header;
		}

		@Override
		public boolean isProtected() {
			return false;
		}

		@Override
		public TableColumn toTableColumn(int index) {
			TableColumn col = new TableColumn(index);
			col.setHeaderValue(header);
			// A null renderer leaves the choice to the table's default renderer for
			// getFieldClass().
			col.setCellRenderer(renderer);
			return col;
		}

		@Override
		public Object getField(Object base) {
			if (base instanceof FieldDef) {
				FieldDef def = (FieldDef) base;
				switch (this) {
				case name:
					return def.getName();
				case phi:
					return def.isPersonal();
				}
			}
			// Null for a base that is not a FieldDef.
			return null;
		}

		@Override
		public Class<?> getFieldClass() {
			return klass;
		}
	}

	/**
	 * Basic definition of the columns for a table of sessions/tests.
	 */
	public static enum SessionColumns implements ColumnSpec {
		session("Session Number", null, Integer.class), date("Test Date", new DateRenderer(DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT)), Calendar.class), importDate("Import Date", new DateRenderer(DateFormat
				.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)), Calendar.class), importFile("Import File", null,
				String.class), serialNumber("Serial Number", null, Integer.class), testType("Test Type", new IconRenderer(
				"Visual", "Auditory"), ImageIcon.class), userType("User Type", null, String.class), tester("Tester", null,
				String.class), age("Test Age", null, Period.class);

		private final String header;
		private final TableCellRenderer renderer;
		private final Class<?> klass;

		private SessionColumns(String header, TableCellRenderer renderer, Class<?> klass) {
			this.header = header;
			this.renderer = renderer;
			this.klass = klass;
		}

		@Override
		public String toString() {
			return header;
		}

		@Override
		public boolean isProtected() {
			return false;
		}

		@Override
		public TableColumn toTableColumn(int index) {
			TableColumn col = new TableColumn(index);
			col.setHeaderValue(header);
			col.setCellRenderer(renderer);
			return col;
		}

		@Override
		public Object getField(Object base) {
			if (base instanceof TestInfo) {
				TestInfo info = (TestInfo) base;
				switch (this) {
				case session:
					return info.getSession();
				case date:
					return info.getDate();
				case importDate:
					return info.getImportDate();
				case importFile:
					return info.getImportFile();
				case serialNumber:
					return info.getSerial();
				case testType:
					return info.isVisual();
				case userType:
					return info.getUserType();
				case tester:
					return info.getTester();
				case age:
					// Age at test time uses the test date as the reference, in the same argument
					// order as the subject table's current age: reference date first, birth date
					// second.
					return new Period(info.getDate(), info.getSubject().getBirthDate());
				}
			}
			// Null for a base that is not a TestInfo.
			return null;
		}

		@Override
		public Class<?> getFieldClass() {
			return klass;
		}
	}

	/**
	 * Basic definition of the columns for a table of subjects.
	 */
	public static enum SubjectColumns implements ColumnSpec {
		subject("Subject Number", null, Integer.class), lastName("Last", null, String.class), firstName("First", null,
				String.class), birthDate("Birthdate", new DateRenderer(DateFormat
				.getDateInstance(DateFormat.SHORT)), Calendar.class), age("Current Age", null, Period.class),
				male("Gender", new BooleanRenderer("Male", "Female"), Boolean.class);

		private final String header;
		private final TableCellRenderer renderer;
		private final Class<?> klass;

		private SubjectColumns(String header, TableCellRenderer renderer, Class<?> klass) {
			this.header = header;
			this.renderer = renderer;
			this.klass = klass;
		}

		@Override
		public String toString() {
			return header;
		}

		@Override
		public boolean isProtected() {
			// Only the name columns are protected; birth date and the other columns never are.
			return (this == firstName) || (this == lastName);
		}

		@Override
		public TableColumn toTableColumn(int index) {
			TableColumn col = new TableColumn(index);
			col.setHeaderValue(header);
			col.setCellRenderer(renderer);
			return col;
		}

		@Override
		public Object getField(Object base) {
			if (base instanceof SubjectInfo) {
				SubjectInfo info = (SubjectInfo) base;
				switch (this) {
				case subject:
					return info.getSubjectNumber();
				case lastName:
					return info.getLastName();
				case firstName:
					return info.getFirstName();
				case birthDate:
					return info.getBirthDate();
				case age:
					// Builds a fresh calendar on each call, so the age is measured against the
					// moment of the lookup and can change between calls.
					return new Period(new GregorianCalendar(), info.getBirthDate());
				case male:
					return info.isMale();
				}
			}
			return null;
		}

		@Override
		public Class<?> getFieldClass() {
			return klass;
		}
	}

	/**
	 * The table view on subject data for columns within the session table.
	 */
	public static class SessionSubjectColumn implements ColumnSpec {
		private final ColumnSpec base;

		/**
		 * Create a session's view of the subject.
		 * 
		 * @param base The subject column to adapt
		 */
		public SessionSubjectColumn(ColumnSpec base) {
			this.base = base;
		}

		@Override
		public String name() {
			// The prefix keeps ids apart from session columns of the same name, e.g. "subject_age"
			// versus SessionColumns "age".
			return "subject_" + base.name();
		}

		@Override
		public String toString() {
			return base.toString();
		}

		@Override
		public boolean isProtected() {
			return base.isProtected();
		}

		@Override
		public TableColumn toTableColumn(int index) {
			return base.toTableColumn(index);
		}

		@Override
		public Object getField(Object base) {
			// Unwraps a TestInfo to its subject before delegating; any other base, including null,
			// yields null.
			return (base instanceof TestInfo ? this.base.getField(((TestInfo) base).getSubject()) : null);
		}

		@Override
		public Class<?> getFieldClass() {
			return base.getFieldClass();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SessionSubjectColumn))
				return false;
			// Two adapters of the same subject column are equal, and hashCode follows the wrapped
			// column to stay consistent.
			return base.equals(((SessionSubjectColumn) obj).base);
		}

		@Override
		public int hashCode() {
			return base.hashCode();
		}
	}

	/**
	 * Exposes a given field in a custom table.
	 * 
	 * @param <T> The kind of table.
	 */
	public static class CustomColumn<T extends CustomFieldContainer> implements ColumnSpec {
		private final Class<T> container;
		private final FieldDef field;

		/**
		 * Create a column for a given custom field definition.
		 * 
		 * @param cl class containing the field.
		 * @param field Custom field.
		 */
		public CustomColumn(Class<T> cl, FieldDef field) {
			this.container = cl;
			this.field = field;
		}

		@Override
		public String name() {
			// The id comes from the field's display name, so renaming the field changes the column
			// id.
			return "custom_" + toString();
		}

		@Override
		public String toString() {
			return field.getName();
		}

		@Override
		public boolean isProtected() {
			return field.isPersonal();
		}

		@Override
		public TableColumn toTableColumn(int index) {
			TableColumn col = new TableColumn(index);
			col.setHeaderValue(toString());
			// With no renderer set, the table falls back to its default renderer for the column
			// class.
			return col;
		}

		@Override
		public Object getField(Object base) {
			// Bases of another container type give null, as do a null map and a field with no
			// entry.
			if (!container.isInstance(base))
				return null;
			Map<FieldDef, String> map = ((CustomFieldContainer) base).getCustomFields();
			return (map == null ? null : map.get(field));
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CustomColumn))
				return false;

			@SuppressWarnings("unchecked")
			CustomColumn<T> that = (CustomColumn<T>) obj;
			// Container classes are compared by identity; equality and the XOR hash both rely on
			// the class and the field.
			return (container == that.container) && field.equals(that.field);
		}

		@Override
		public int hashCode() {
			return container.hashCode() ^ field.hashCode();
		}

		@Override
		public Class<?> getFieldClass() {
			// Always String, matching the value type of the custom field map.
			return String.class;
		}
	}
}
