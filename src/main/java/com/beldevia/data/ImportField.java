package com.beldevia.data;

/**
 * An {@code ImportField} represents a mapping from an {@link ImportSource} to a data field
 * and its text value in one {@link ImportTable}.
 * This class has two subclasses, for fields without and with a text value.
 * @see Entity
 * @see ImportSource
 * @see ImportTable
 */
public abstract class ImportField {
	/**
	 * Set once in the constructor; both subclasses copy it unchanged when converting one form into
	 * the other.
	 */
	private final String entity;
	/**
	 * The field which is mapped from the {@link ImportSource}.
	 */
	protected final FieldDef field;
	
	/**
	 * Instantiates a new {@code ImportField} instance.
	 * @param entity the entity which the field belongs to
	 * @param field the field definition
	 */
	public ImportField(String entity, FieldDef field) {
		this.entity = entity;
		this.field = field;
	}

	/**
	 * Returns a textual description of this {@code ImportField} object, of the form
	 * {@code "field='value'"} or {@code "field"} depending on whether
	 * a value is present or not.
	 */
	@Override
	public abstract String toString();

	/**
	 * @return the unique identifier for the entity to which this field belongs
	 */
	public String getEntity() {
		return entity;
	}
	/**
	 * @return the field mapped from the source
	 */
	public FieldDef getField() {
		return field;
	}
	/**
	 * @return the name of the mapped field
	 */
	public String getName() {
		return field.getName();
	}

	/**
	 * This subclass of {@code ImportField} represents a mapping from an
	 * {@link ImportSource} to a data field that has no text value associated
	 * with it in the source.
	 */
	public static class Undefined extends ImportField {
		public Undefined(String entity, FieldDef field) {
			super(entity, field);
		}
		/**
		 * Turns a Defined field back into an undefined one with the same entity and field,
		 * dropping the value.
		 */
		public Undefined(Defined field) {
			super(field.getEntity(), field.getField());
		}
		/**
		 * Returns the field's name.
		 */
		@Override
		public String toString() {
			return field.getName();
		}
	}
	
	/**
	 * This subclass of {@code ImportField} represents a mapping from an
	 * {@link ImportSource} to a data field whose text value is also provided.
	 */
	public static class Defined extends ImportField {
		private final String value;
		
		public Defined(String entity, FieldDef field, String value) {
			super(entity, field);
			this.value = value;
		}
		/**
		 * Reverse of Undefined(Defined): keeps the entity and field and attaches the given value.
		 */
		public Defined(Undefined field, String value) {
			super(field.getEntity(), field.getField());
			this.value = value;
		}
		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
		/**
		 * Returns a string of the form {@code "fieldname='value'"}.
		 */
		@Override
		public String toString() {
			// For name "age" and value "12" this gives age='12'; a null name or value is written
			// as the text null rather than throwing.
			return new StringBuilder(String.valueOf(field.getName())).append("='").append(value).append("'").toString();
		}
	}
}
