/*
 * A table cell renderer that turns a Boolean cell into an icon plus one of two labels given at
 * construction.
 */
package com.beldevia.ui.binding;

import com.beldevia.ui.NotificationsPane;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;

public class IconRenderer extends DefaultTableCellRenderer {
	protected static final Icon VISUAL = 
		new ImageIcon(NotificationsPane.class.getResource("visual_icon_16.png"));
	protected static final Icon AUDITORY = 
		new ImageIcon(NotificationsPane.class.getResource("auditory_icon_16.png"));
	private final String t, f;
	
	public IconRenderer(String t, String f) {
		this.t = t;
		this.f = f;
	}
		

	public void setValue(Object value) {
		// True shows the visual icon with text t, and false shows the auditory icon with f. A
		// non-Boolean value throws ClassCastException, and null throws NullPointerException.
		setIcon(((Boolean)value) ? VISUAL:AUDITORY);
		setText(((Boolean)value) ? t : f);
	}
}
