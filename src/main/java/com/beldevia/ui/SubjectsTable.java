/*
 * Hierarchical table of subjects whose child rows are SubjectBox panels. A double click toggles
 * the child of the selected row, and sorting ignores negative column indexes.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class SubjectsTable extends HierarchicalTable<SubjectBox> {

	public SubjectsTable(HierarchicalChildModel<SubjectBox> subjectsModel, TableModel mainModel, TableColumnModel mainColumnModel) {
		super(subjectsModel, mainModel, mainColumnModel);

		addMouseListener(new DoubleClickAdapter(new AbstractAction() {	
			public void actionPerformed(ActionEvent e) {
				int row = getSelectedRow();
				// Without a selected row there is nothing to toggle.
				if (row < 0) return;
				setChildVisible(row,!isChildVisible(row));
			}
		}));
		
		setRowSorter(new TableRowSorter<TableModel>(mainModel) {
			public void toggleSortOrder(int column) {
				// The sort order is not toggled for a -1 column
				if (column>=0) {
					super.toggleSortOrder(column);
				}
			}
		});
	}
    
}
