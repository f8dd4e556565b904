package com.beldevia.db;

/**
 * Told when the custom field definitions change.
 */
public interface FieldDefListener {
	void fireFieldDefsChanged();
}
