package com.beldevia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridBagLayoutInfo;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A two-column form: each field is shown on its own row with its label on the left.
 * add(String text, Component field) labels the field with that text; add(Component field,
 * Component label) uses the given label component. A field added with no label (or a null text)
 * takes the whole row.
 */
public class LabelledPanel extends JPanel {
	public LabelledPanel() {
		super(new GridBagLayout() {
			// Always laid out at the preferred sizes: in a window a little too small (e.g. once a
			// field's text grows) only the fields narrow, rather than all shrinking to their minimum.
			@Override
			protected GridBagLayoutInfo getLayoutInfo(Container parent, int sizeflag) {
				return super.getLayoutInfo(parent, PREFERREDSIZE);
			}
		});
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		if (constraints instanceof GridBagConstraints) {
			super.addImpl(comp, constraints, index);
			return;
		}
		Component label = null;
		if (constraints instanceof Component)
			label = (Component) constraints;
		else if (constraints != null)
			label = new JLabel(constraints.toString());

		GridBagConstraints field = new GridBagConstraints();
		field.gridwidth = GridBagConstraints.REMAINDER;
		field.fill = GridBagConstraints.HORIZONTAL;
		field.anchor = GridBagConstraints.LINE_START;
		field.weightx = 1.0;
		field.insets = new Insets(2, 0, 2, 2);
		if (label != null) {
			GridBagConstraints left = new GridBagConstraints();
			left.anchor = GridBagConstraints.FIRST_LINE_START;
			left.insets = new Insets(2, 2, 2, 5);
			super.addImpl(label, left, -1);
		} else {
			field.insets.left = 2;
		}
		super.addImpl(comp, field, -1);
	}
}
