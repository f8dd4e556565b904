package com.beldevia.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JFormattedTextField;

/**
 * A formatted text field that shows a short description of the expected input (e.g. the date
 * format) in grey while it is empty. The description is only shown; it is not used for parsing.
 */
public class JDescribedTextField extends JFormattedTextField {
	private String description;

	public JDescribedTextField(JFormattedTextField.AbstractFormatter formatter) {
		super(formatter);
	}

	public void setDescription(String description) {
		this.description = description;
		setToolTipText(description);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (description != null && getText().length() == 0) {
			Insets insets = getInsets();
			g.setColor(Color.GRAY);
			g.setFont(getFont());
			g.drawString(description, insets.left + 2,
					insets.top + g.getFontMetrics().getAscent());
		}
	}
}
