/*
 * Creates a field definition for an entity from a name and PHI flag.
 */
package com.beldevia.data;

public interface CustomFieldManager {
  public FieldDef addField(String entity, String fieldName, boolean containsPHI);
}
