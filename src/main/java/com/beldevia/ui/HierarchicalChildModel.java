package com.beldevia.ui;

import java.awt.Component;

/** This interface represents a factory for generating child components for the rows of a HierarchicalTable.
    The child components have one-to-one mapping with the rows.  A child component must be associated with a
    particular row -- if the set of rows in a table are sorted or filtered, HierarchicalTable interpolates more
    row addition and deletion events, and correctly maps the old childern to the new rows.
*/
@SuppressWarnings("ClassWithoutLogger")
public interface HierarchicalChildModel<C extends Component> {
	/** This method returns a child component for the indicated row number in the model.  The JTable will automatically
	   add the component to the channel container.
	*/
	public C getChild(int row);

	/** Called when a row and its child component is removed from the table.  The model can use this information to
	    clean up associated resources.
	*/
	public void hideChild(C child);
}
