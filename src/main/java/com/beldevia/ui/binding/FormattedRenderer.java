package com.beldevia.ui.binding;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders objects in an instance of the superclass 'kind' as if they were
 * string by converting to a formatted object that DefaultTableCellRenderer
 * knows how to render
 */
public abstract class FormattedRenderer<E> extends DefaultTableCellRenderer {

	final private Class<E> kind;
	protected FormattedRenderer(Class<E> kind) {
		this.kind = kind;
	}

	/**
	 * Called only with a non-null instance of kind; the result is handed to
	 * DefaultTableCellRenderer.
	 */
	protected abstract Object format(E value);
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Null and values of other types go to the superclass unchanged.
		if(kind.isInstance(value)) value = format(kind.cast(value));
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
