/*
 * Wraps another TableModel and passes each call to it, except that a negative column index stands
 * for the extra action column. For that column a cell is always editable, its value, class and
 * name are null, and setValueAt is ignored. getColumnCount reports only the wrapped model's
 * columns, so the extra column is not counted. Listeners are registered on the wrapped model
 * itself.
 */
package com.beldevia.ui;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** Support adding the RowAction column in RowActionTable. */
public class RowActionTableModel implements TableModel {
  private final TableModel real;
  public RowActionTableModel(final TableModel real) { this.real = real; }
  public boolean isCellEditable(final int rowIndex,final int columnIndex) {
    if(columnIndex >= 0)
      return(real.isCellEditable(rowIndex,columnIndex));
    return(true);
  }
  public Object getValueAt(final int rowIndex,final int columnIndex) {
    if(columnIndex >= 0)
      return(real.getValueAt(rowIndex,columnIndex));
    return(null);
  }
  public void setValueAt(final Object aValue,final int rowIndex,
                         final int columnIndex) {
    if(columnIndex >= 0)
      real.setValueAt(aValue,rowIndex,columnIndex);
  }
  public int getColumnCount() { return(real.getColumnCount()); }
  public Class<?> getColumnClass(final int columnIndex) {
    if(columnIndex >= 0)
      return(real.getColumnClass(columnIndex));
    return(null);
  }
  public String getColumnName(final int columnIndex) {
    if(columnIndex >= 0)
      return(real.getColumnName(columnIndex));
    return(null);
  }
  public int getRowCount() { return(real.getRowCount()); }
  public void addTableModelListener(final TableModelListener l) {
    real.addTableModelListener(l);
  }
  public void removeTableModelListener(final TableModelListener l) {
    real.removeTableModelListener(l);
  }
}
