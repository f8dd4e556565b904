package com.beldevia.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a RowAction's cell: a click on the row's button stops editing and runs the action for
 * that row. The cell has no value.
 */
public class CellActionEditor extends AbstractCellEditor implements TableCellEditor {
	private final RowAction action;
	private final JButton button = new JButton();
	private int row;

	public CellActionEditor(final RowAction action) {
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
				action.actionPerformed(row);
			}
		});
		this.action = action;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		this.row = row;
		action.configure(row, button);
		return button;
	}

	public Object getCellEditorValue() {
		return null;
	}
}
