package com.beldevia.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that formats a table cell's value before displaying
 * it.
 */
@SuppressWarnings("serial")
public abstract class FormattedRenderer<E> extends DefaultTableCellRenderer {

	/**
	 * Constructs a formatted renderer for the given class.
	 */
	protected FormattedRenderer(Class<E> kind) {
		this.kind = kind;
	}

	/**
	 * Formats a value of this renderer's kind.
	 */
	protected abstract Object format(E value);

	private final Class<E> kind;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Values of any other type, including null, are passed to the default renderer
		// unformatted.
		if (kind.isInstance(value))
			value = format(kind.cast(value));
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
