package com.beldevia.ui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * A Box whose children line up on the left: each JComponent added is given a left alignment.
 */
public class LeftBox extends Box {
	public LeftBox(int axis) {
		super(axis);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		if (comp instanceof JComponent)
			((JComponent) comp).setAlignmentX(LEFT_ALIGNMENT);
		super.addImpl(comp, constraints, index);
	}
}
