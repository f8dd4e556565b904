/*
 * Registers itself on a table header and, on each click over a column, asks the sortable model to
 * sort by that column.
 */
package com.beldevia.ui;

import com.beldevia.db.SortableTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableSortMouseListener extends MouseAdapter
{

	public TableSortMouseListener(JTableHeader header, SortableTableModel<?> model)
	{
		this.header = header;
		this.model = model;
		header.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		int tableColumn = header.columnAtPoint(e.getPoint());
		// columnAtPoint gives -1 when the click is outside every column.
		if (tableColumn < 0)
			return;
		TableColumnModel tcm = header.getColumnModel();
		TableColumn column = tcm.getColumn(tableColumn);
		// The model index is used rather than the view index, so the sort targets the right data
		// after columns are reordered.
		this.model.sort(column.getModelIndex());
	}

	private final JTableHeader header;
	private final SortableTableModel<?> model;
}
