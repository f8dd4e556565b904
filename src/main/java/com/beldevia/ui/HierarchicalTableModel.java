package com.beldevia.ui;

import java.awt.Component;

import javax.swing.table.TableModel;

/**
 * A table model that also supplies the component shown under each expanded row.
 */
public interface HierarchicalTableModel extends TableModel {

	/**
	 * Returns a component to be displayed when the given row of the parent data
	 * model is expanded. Should return the same object for every call on the
	 * same row. Should not depend on selection state of parent row.
	 */
	public Component getChild(int row);
}
