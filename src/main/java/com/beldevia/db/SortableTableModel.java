package com.beldevia.db;

import java.util.Comparator;

import javax.swing.table.TableModel;

/**
 * Interface for a table model that can be sorted.
 * Implement this to provide a standard table sort on the specified
 * column. The implementation in {@link HibernateQueryTableModel} will
 * try to sort a cached list of objects and only query the database
 * for a new list sorted by the server if necessary.
 */
public interface SortableTableModel<E> extends TableModel {

    /**
     * Set the default sort column and direction.
     * @param column initial sort column.
     * @param reverse sort in reverse direction initially if <tt>true</tt>.
     */
    public void defaultSort(int column, boolean reverse);

    /**
     * Sort on the specified column. If that column was previously
     * sorted, the sort direction should be reversed.
     * @param column the column index to sort on or the model can skip
     * the sort if <tt>column</tt> is out of range.
     */
    public void sort(int column);

    /**
     * Get a comparator for a column and chosen direction
     * @param column column index
     * @param reverse return a comparator that will sort in reverse
     * order if <tt>true</tt>.
     * @return a comparator that can sort the model on a column or
     * <tt>null</tt> if it was not possible to construct one.
     */
    public Comparator<E> getComparator(int column, boolean reverse);
}
