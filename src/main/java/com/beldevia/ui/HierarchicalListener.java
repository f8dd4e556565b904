/*
 * Declares two methods, add and remove, each taking an AWT component.
 */
package com.beldevia.ui;

import java.awt.Component;

public interface HierarchicalListener {
	public void add(Component comp);
	public void remove(Component comp);
}
