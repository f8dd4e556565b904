/*
 * Holds a tab's title, index and StatusPane. The icon is read from the pane's current status on
 * each getIcon call, so it follows the pane's state.
 */
package com.beldevia.ui;

import java.awt.Component;

import javax.swing.Icon;

public class ComponentTab extends Component 
{
	private int tabIndex = -1;
	private final String title;
	private final StatusPane pane;

	public ComponentTab(String t, StatusPane p, int index) {
		title = t;
		pane = p;
		tabIndex = index;
	}

	public String getTitle() {
		return title;
	}

	public StatusPane getPane() {
		return pane;
	}

	public int getIndex() {
		return tabIndex;
	}

	public void setIndex(int index) {
		tabIndex = index;
	}

	public Icon getIcon() {
		return pane.getStatus().getIcon();
	}
}
