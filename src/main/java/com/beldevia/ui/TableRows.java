package com.beldevia.ui;

import com.beldevia.db.Rows;

import javax.swing.JTable;

/**
 * A row set seen through a JTable, translating the table's view row indices to model indices.
 * 
 * @param <E>
 *            the type of the row object
 */
class TableRows<E> implements Rows<E>
{
	/**
	 * Creates a row set that reads the given rows in the order shown by the given table.
	 */
	public TableRows(JTable table, Rows<E> rows)
	{
		this.table = table;
		this.rows = rows;
	}

	/** Returns the specified object in the row set. */
	public E getRow(int row)
	{
		// The view index is translated so a sorted or filtered table returns the matching model
		// row, for example view row 0 mapping to model row 5.
		return rows.getRow(table.convertRowIndexToModel(row));
	}

	/** The JTable this row set is for. */
	private final JTable table;
	private final Rows<E> rows;
}
