/*
 * Keeps a Swing column model in step with a ValueModel holding a Columns.ColumnSpec array. Each
 * change of that value, and once at construction, rebuilds the columns from the array. Preferred
 * widths are read from a Preferences node keyed by column name and written back to it, so widths
 * survive rebuilds.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.Columns;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A {@link javax.swing.table.TableColumnModel} whose columns can be specified
 * and reordered at run time.
 */
public class CustomTableColumnModel extends DefaultTableColumnModel
                implements PropertyChangeListener {
    private final PropertyChangeListener listener;
    
    public CustomTableColumnModel (final ValueModel columnModel,
                                   final Preferences widths) {
        listener = new PropertyChangeListener() {
           @Override
        public void propertyChange(PropertyChangeEvent evt) {
                // Walks backwards so that removing a column does not shift the ones still to
                // visit. Columns with a negative model index are left in place.
                for  (int i = getColumnCount() - 1; i >= 0; i--) {
                    TableColumn c = getColumn(i);
                    if (c.getModelIndex() >= 0)
                        removeColumn(c);
                }
                
                // The value must be a non-null ColumnSpec array. Array position i is the index
                // passed to toTableColumn.
                Columns.ColumnSpec[] columns = (Columns.ColumnSpec[]) columnModel.getValue();
                for (int i = 0; i < columns.length; i++) {
                    final TableColumn column = columns[i].toTableColumn(i);
                    //Use the cached width if available.  It should have been stored as a preference
                    //when left by the previous ColumnModel.
                    final String name = columns[i].name();
                    // Falls back to the width the spec gave when no preference is stored under
                    // this name.
                    column.setPreferredWidth(widths.getInt(name, column.getPreferredWidth()));
                    // Each width change is saved at once, so the next rebuild restores it.
                    column.addPropertyChangeListener(new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            if ("preferredWidth".equals(evt.getPropertyName()))
                                widths.putInt(name, column.getPreferredWidth());
                        }
                    });
                    addColumn(column);
                }
            }
        };
        
        columnModel.addValueChangeListener(listener);
        
        // Builds the initial columns. The rebuild ignores its event, so null is accepted.
        this.listener.propertyChange(null);
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Lets this model be registered elsewhere as a listener and run the same rebuild.
        this.listener.propertyChange(evt);
    }
}
