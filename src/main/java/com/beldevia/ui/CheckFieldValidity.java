/*
 * Holds only a label supplied at construction and has no other behaviour.
 */
package com.beldevia.ui;

import javax.swing.JLabel;

public class CheckFieldValidity {
	
	JLabel label;
	
	public CheckFieldValidity(JLabel aLabel) {

		label = aLabel;

	}
}
