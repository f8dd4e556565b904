/*
 * Builds an unsaved FieldDef from the name and flag, ignoring entity.
 */
package com.beldevia.data;

public class DummyCustomFieldManager implements CustomFieldManager {
  public FieldDef addField(String entity, String fieldName, boolean containsPHI) {
    return new FieldDef(fieldName, containsPHI);
  }
}
