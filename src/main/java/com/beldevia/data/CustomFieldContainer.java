/*
 * Supplies custom field values keyed by their definitions, for CustomColumn to read.
 */
package com.beldevia.data;

import java.util.Map;

public interface CustomFieldContainer {
  public Map<FieldDef, String> getCustomFields();
}
