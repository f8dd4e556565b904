package com.beldevia.ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a RowAction's cell (or, for row -1, its column header) as the button the action
 * prepares for that row.
 */
public class CellActionRenderer implements TableCellRenderer {
	private final RowAction action;
	private final JButton button = new JButton();

	public CellActionRenderer(RowAction action) {
		this.action = action;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		action.configure(row, button);
		return button;
	}
}
