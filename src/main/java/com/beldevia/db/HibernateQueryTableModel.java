package com.beldevia.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

/**
 * Generic abstract query model for a table.
 * This is a model that you can use to display results from a
 * database query in a table.  This handles running the query in the
 * background, adding the results row by row as they are read so the
 * GUI is not frozen waiting for the full result set. Implementing a
 * model requires implementing several methods from the <tt>Rows</tt>
 * interface and a call to <tt>updateList</tt> whenever the
 * criteria changes in order to run the query.
 */
public abstract class HibernateQueryTableModel<E>
    extends AbstractTableModel
    implements Rows<E>, SortableTableModel<E>, QueryResultHandler {

    /**
     * Work queue shared with other models; this model queues itself on it, and its query runs in
     * the background.
     */
    protected final QueryThread queries;

    /**
     * The rows of the table displayed in the GUI.
     */
    private final List<E> cache = new ArrayList<E>();
    private final Class<E> entity;
    private final Object[] columns;
    private Criterion criterion;
    /**
     * -1 means no sort column: setup adds no ORDER BY, and getComparator is still asked with -1.
     */
    private int sortColumn = -1;
    private boolean reverse;

    /**
     * Create new table model.
     * @param entity the class of the objects that will be retrieved
     * by this model
     * @param update work queue for processing queries in the
     * background
     * @param columns a list of database fields corresponding to
     * the table columns.
     */
    protected HibernateQueryTableModel(Class<E> entity, QueryThread update,
                                       Object... columns) {
        this.entity = entity;
        this.queries = update;
        this.columns = columns;
    }

    /**
     * Reset query by applying a new criterion. Once the criterion has
     * been set, the query will be run, replacing any data in the
     * table.
     * @param criterion query criterion used to select entities
     */
    protected void setCriterion(Criterion criterion) {
        // A null criterion selects every row of the entity.
        this.criterion = criterion;
        updateList();
    }

    /**
     * Get a comparator for a specific column and direction. Subclasses
     * can optionally override this method to define comparators for
     * each of the columns in the table.
     *
     * @param column index of the column to sort
     * @param reverse sort in reverse order if <tt>true</tt>
     */
    public Comparator<E> getComparator(int column, boolean reverse) {
        return null;
    }

    /**
     * Only records the column and direction. Nothing is sorted or queried until the next query,
     * where setup or finish applies them.
     */
    public void defaultSort(int column, boolean reverse) {
        sortColumn = column;
        this.reverse = reverse;
    }

    /**
     * Change the sort criterion. A newly selected sort column is
     * sorted in ascending order. If this column was previously
     * sorted, it will be reversed.
     * @param column index of the column to sort
     */
    public void sort(int column) {
        if (column >= 0 && column < columns.length) {
            // Choosing the same column again flips the direction. A different column always starts
            // ascending.
            if (column == sortColumn) reverse = !reverse;
            else reverse = false;
            sortColumn = column;
            Comparator<E> comparator =
                getComparator(column, reverse);
            // With a comparator, the cached rows are re-sorted in memory. Without one, the query
            // is run again so the database orders the rows.
            if (comparator != null) {
                Collections.sort(cache, comparator);
                fireTableDataChanged();
            } else updateList();
        } else sortColumn = -1;
    }

    /**
     * Run query and update table.
     */
    protected void updateList() {
        queries.queue(this);
    }

    public E getRow(int row) {
        return cache.get(row);
    }

    public int getRowCount() {
        return cache.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ScrollableResults setup(Session session) {
        Criteria c = session.createCriteria(entity);
        if (criterion != null) c.add(criterion);
        // Database ordering is used only when no comparator exists. Otherwise finish sorts in
        // memory, so the two orderings are never combined. The column object's toString is the
        // property name passed to Order.
        if (getComparator(sortColumn, reverse) == null
            && sortColumn >= 0) {
            if (reverse)
                c.addOrder(Order.desc(columns[sortColumn].toString()));
            else
                c.addOrder(Order.asc(columns[sortColumn].toString()));
        }
        // Forward-only scrolling is enough because QueryThread reads each row once, in order.
        return c.scroll(ScrollMode.FORWARD_ONLY);
    }

    public void clear() {
        cache.clear();
        fireTableDataChanged();
    }

    public void add(Object[] row) {
        // Only the first element of each result row is kept. It must be an instance of the entity
        // class, or the cast throws ClassCastException.
        cache.add(entity.cast(row[0]));
        // Only the appended row is announced, so the table grows row by row while the query is
        // still reading.
        int lastRow = cache.size() - 1;
        fireTableRowsInserted(lastRow, lastRow);
    }

    /**
     * Called once after the last add, so the comparator sorts the complete list a single time
     * rather than on every row.
     */
    public void finish() {
        Comparator<E> comparator =
            getComparator(sortColumn, reverse);
        if (comparator != null) {
            Collections.sort(cache, comparator);
            fireTableDataChanged();
        }
    }
}
