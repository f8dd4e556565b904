package com.beldevia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** This class implements a JTable that can dynamically and automatically allocate space for child components that
	are associated with particular rows.
*/
@SuppressWarnings("ClassWithoutLogger")
public class HierarchicalTable<C extends Component> extends JTable {
	/** This class lets us sort the row items using a TreeMap, but still gets the advantage of having
		the Map key be automatically adjusted if rows change.  This class will not work properly if two
		equivalent yet distinct RowIndex objects are put into the same map.
	*/
	private static class RowIndex implements Comparable<RowIndex> {
		/**
		 * This field is mutable so keys can be shifted in place. Shifting every key in a tail
		 * range by the same delta keeps the TreeMap ordering valid.
		 */
		public int row;

		public RowIndex(int row) { this.row = row; }

		@SuppressWarnings({"CompareToUsesNonFinalVariable"})
		public int compareTo(RowIndex o) { return row - o.row; }
	}

	/** A sorted map of the child components that is kept in sync with the row numbers. */
	private final SortedMap<RowIndex, C> rows = new TreeMap<RowIndex, C>();
	private final HierarchicalChildModel<C> model;

	/**
	 * Construct a table model from the specified models.
	 * @param childModel The HierarchicalChildModel<C> that creates the Components stored in the table.
	 * @param model The TableModel that will drive the display of this table.
	 * @param columns The TableColumnModel that will be used for columns in the table.
	 */
	public HierarchicalTable(HierarchicalChildModel<C> childModel, TableModel model, TableColumnModel columns) {
		// Row changes are tracked on the unwrapped model, so keys are model row numbers, not view
		// rows.
		super(new RowActionTableModel(model), columns);
		this.model = childModel;
		this.setLayout(new ChildLayout());

		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				RowIndex first = new RowIndex(e.getFirstRow());
				// This gives a half-open range for subMap. Rows 3..4 give the range [3,5) and a
				// delta of 2.
				RowIndex last = new RowIndex(e.getLastRow() + 1);
				int delta = e.getLastRow() - e.getFirstRow() + 1;
				// For UPDATE and DELETE, children of the affected rows are dropped and updated rows
				// go back to the base height. Only DELETE shifts later keys down.
				if (e.getType() != TableModelEvent.INSERT) {
					SortedMap<RowIndex, C> gone = rows.subMap(first, last);
					for (C c: gone.values()) {
						remove(c);
						HierarchicalTable.this.model.hideChild(c);
					}
					if (e.getType() == TableModelEvent.UPDATE) {
						for (RowIndex ri : gone.keySet()) {
							setRowHeight(convertRowIndexToView(ri.row), getRowHeight());
						}
					}
					// Clearing the subMap view removes these entries from rows itself.
					gone.clear();
					delta = -delta;
				}
				// For INSERT or DELETE of rows 3..4, keys from 3 up move by +2 or -2. For example,
				// a delete turns key 7 into key 5.
				if (e.getType() != TableModelEvent.UPDATE) {
					for (RowIndex key : rows.tailMap(first).keySet()) {
						key.row += delta;
					}
				}
			}
		});
	}

	/**
	 * Add the toggle column to the given TableColumnModel.
	 * @param columnModel The TableColumnModel to use for this table.
	 */
	@Override public void setColumnModel(TableColumnModel columnModel) {
		// Each call adds one fixed 20-pixel toggle column with model index -1, then moves it to
		// position 0. The JTable constructor calls this once.
		RowAction action = new ToggleRowAction();
		CellActionRenderer renderer = new CellActionRenderer(action);
		CellActionEditor editor = new CellActionEditor(action);
		TableColumn toggleColumn = new TableColumn(-1, 0, renderer, editor);
		toggleColumn.setHeaderRenderer(renderer);
		toggleColumn.setMinWidth(20);
		toggleColumn.setPreferredWidth(20);
		toggleColumn.setMaxWidth(20);
		columnModel.addColumn(toggleColumn);
		columnModel.moveColumn(columnModel.getColumnCount() - 1, 0);
		super.setColumnModel(columnModel);
	}

	/**
	 * Return bounded scrolling increments by row height.
	 * @param visibleRect A Rectangle containing the bounds of what is currently visible.
	 * @param orientation This should be either SwingConstants.HORIZONTAL or SwingConstants.VERTICAL
	 * @param direction less than 0 to scroll up/left, greater than 0 for down/right
	 * @return The number of pixels to scroll
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Vertical steps use the base row height, not the taller height of expanded rows.
		if (orientation == SwingConstants.VERTICAL) {
			return getRowHeight();
		} else {
			return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
	}

	/**
	 * A cell is always only the base-height strip at the top of its row. The child fills the space
	 * below it.
	 */
	@Override public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		Rectangle ret = super.getCellRect(row, column, includeSpacing);
		ret.height = getRowHeight();
		if (!includeSpacing) ret.height -= getRowMargin();
		return ret;
	}

	/**
	 * Correct sizing of the table component when it appears too small in the window.
	 * @param d The Dimension of the table being corrected.
	 * @return Dimension The corrected Dimension.
	 */
	private Dimension fixHeight(Dimension d) {
		// Calls the super version so the bottom of the last row includes expanded heights.
		Rectangle r = super.getCellRect(getRowCount() - 1, -1, true);
		d.height = r.y + r.height;
		return d;
	}

	@Override public Dimension getMinimumSize()		{ return fixHeight(super.getMinimumSize()); }
	@Override public Dimension getPreferredSize()	{ return fixHeight(super.getPreferredSize()); }
	@Override public Dimension getMaximumSize()		{ return fixHeight(super.getMaximumSize()); }

	/**
	 * Make the child visible and insert it into the Component model for this table.
	 * @param row The row at which the child should be inserted.
	 * @param visible True to insert the child at row, false to hide it.
	 */
	public void setChildVisible(int row, boolean visible) {
		// Callers pass a view row, but children are keyed by model row, so sorting keeps each
		// child with its row.
		int modelRow = convertRowIndexToModel(row);
		RowIndex rowIndex = new RowIndex(modelRow);
		C child = rows.get(rowIndex);

		if (visible && child == null) {
			child = model.getChild(modelRow);
			rows.put(rowIndex, child);

			add(child);
			// An expanded row is the base height plus the child's preferred height.
			setRowHeight(row, getRowHeight() + child.getPreferredSize().height);
		} else if (!visible && child != null) {
			remove(child);
			rows.remove(rowIndex);
			model.hideChild(child);
			setRowHeight(row, getRowHeight());
		}
	}

	/**
	 * Return true if the child is visible.
	 * @param row The row where the child will be inserted.
	 * @return boolean True if the child is visible, false otherwise.
	 */
	public boolean isChildVisible(int row) { return rows.containsKey(new RowIndex(convertRowIndexToModel(row))); }

	private static final Icon open = new ImageIcon(HierarchicalTable.class.getResource("Forward16.gif"));
	private static final Icon close = new ImageIcon(HierarchicalTable.class.getResource("Down16.gif"));

	/** This class implements the toggle button used to expand and collapse the channel.
	 */
	private class ToggleRowAction implements RowAction {

		public void configure(int row, JButton comp) {
			comp.setBorderPainted(false);
			comp.setContentAreaFilled(false);
			// A negative row comes from header rendering and always shows the collapsed icon.
			if (row >= 0 && isChildVisible(row)) {
				comp.setIcon(close);
			} else {
				comp.setIcon(open);
			}
		}
		public void actionPerformed(int row) {
			setChildVisible(row, !isChildVisible(row));
		}
	}

    private class ChildLayout implements LayoutManager {

		private final Runnable revalidate = new RevalidateRunnable();

        /**
         * Each layout recomputes expanded heights from the children's current preferred sizes.
         * Each child is placed under its row's base strip and spans all columns; the column just
         * past the last one gives the right edge.
         */
        public void layoutContainer(Container parent) {
            boolean changedHeight = false;
            for (Map.Entry<RowIndex,C> child : rows.entrySet()) {
                int row = convertRowIndexToView(child.getKey().row);
                Component comp = child.getValue();
				int rowHeight = getRowHeight();
				int height = comp.getPreferredSize().height;

				if (getRowHeight(row) != rowHeight + height) {
					setRowHeight(row, rowHeight + height);
					changedHeight = true;
				}
				Rectangle end = getCellRect(row, getColumnCount(), true);
				comp.setBounds(0, end.y + rowHeight - getRowMargin(), end.x - getColumnModel().getColumnMargin(), height);
            }
            if (changedHeight) {
                // only queue up one
                SwingUtilities.invokeLater(revalidate);
            }
        }

        public void addLayoutComponent(String name, Component comp) { }
        public void removeLayoutComponent(Component comp) { }
        /**
         * Sizing comes from the table's own size methods, so these should never be called.
         * Throwing makes any such call visible.
         */
        public Dimension preferredLayoutSize(Container parent) { throw new AssertionError("ChildLayout.preferredLayoutSize called unexpectedly"); }
        public Dimension minimumLayoutSize(Container parent) { throw new AssertionError("ChildLayout.minimumLayoutSize called unexpectedly"); }
    }

	private class RevalidateRunnable implements Runnable {
		public void run() {
			resizeAndRepaint();
		}
	}
}
