package com.beldevia.ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.IndirectListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Columns;
import com.beldevia.data.Columns.ColumnSpec;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ListModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * About the simplest AbstractTableAdapter possible, driven by a single
 * column model.
 *
 * @see Columns
 */
@SuppressWarnings("serial")
public class CustomTableModel<E> extends AbstractTableAdapter<E> {
	/**
	 * Preferences storing column widths.
	 */
	private final Preferences widths;

	private final DefaultTableColumnModel tableColumnModel = new DefaultTableColumnModel();

	/**
	 * Model holding the current array of ColumnSpecs.
	 */
	private final ValueModel columnModel;

	/**
	 * List of columns currently defined.
	 */
	private ColumnSpec[] columns;

	/**
	 * Whenever the columns to show must be reset (when the column model,
	 * settings, etc. change), this listens.
	 */
	private final PropertyChangeListener listener = new PropertyChangeListener() {
		// Columns are removed from the end so the indices stay valid while removing. Columns with
		// a negative model index are left in place.
		public void propertyChange(PropertyChangeEvent evt) {
			for( int i = tableColumnModel.getColumnCount() - 1; i >= 0; i-- ) {
				TableColumn column = tableColumnModel.getColumn(i);
				if( column.getModelIndex() >= 0 )
					tableColumnModel.removeColumn(column);
			}

			// The model index is the position in the full spec array. Hidden PHI columns therefore
			// leave gaps, while getColumnCount() still counts them.
			columns = (ColumnSpec[]) columnModel.getValue();
			boolean hidePHI = AdminPrefs.getPrefs().getHideSubjects();
			for( int col = 0; col < columns.length; col++ ) {
				if( hidePHI && columns[col].isProtected() ) continue;

				TableColumn column = columns[col].toTableColumn(col);

				// Widths are keyed by column name. A saved width overrides the spec's default, and
				// every later width change is written back.
				if( widths != null ) {
					final String name = columns[col].name();
					column.setPreferredWidth(widths.getInt(name, column.getPreferredWidth()));
					column.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							if( "preferredWidth".equals(evt.getPropertyName()) )
								widths.putInt(name, column.getPreferredWidth());
						}
					});
				}

				tableColumnModel.addColumn(column);
			}
		}
	};

	/**
	 * Table of the given list with the given static columns.
	 */
	public CustomTableModel(List<E> list, ColumnSpec[] columns) {
		this(new IndirectListModel(list), new ValueHolder(columns));
	}

	/**
	 * Table of the given list with the given columns, which can be dynamic. Any
	 * column with a negative modelIndex is ignored. Column widths are not
	 * saved.
	 */
	public CustomTableModel(ListModel list, ValueModel columnModel) {
		this(list, columnModel, null);
	}

	/**
	 * Table of the given list with the given columns, which can be dynamic. Any
	 * column with a negative modelIndex is ignored. Column widths are saved in
	 * the given Preferences node.
	 */
	public CustomTableModel(ListModel list, ValueModel columnModel,
			Preferences widths) {
		super(list);
		this.columnModel = columnModel;
		this.widths = widths;

		columnModel.addValueChangeListener(listener);
		AdminPrefs.getPrefs().addPropertyChangeListener(
				"hideSubjects", listener);
		// The event argument is unused, so null is passed. columns is first set here and must be
		// filled before any getter runs.
		listener.propertyChange(null);
	}

	public TableColumnModel getColumnModel() {
		return tableColumnModel;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int col) {
		return columns[col].toString();
	}

	public Class<?> getColumnClass(int col) {
		return columns[col].getFieldClass();
	}

	public Object getValueAt(int row, int col) {
		return columns[col].getField(getRow(row));
	}
}
