/*
 * Vertical panel with a language combo box and a quiet checkbox, each bound to a caller-supplied
 * ValueModel so changes go straight into that model. The combo offers a fixed set of locales,
 * sorted and rendered by their display language names.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class InstructionsSettingsPanel extends LeftBox {
	public InstructionsSettingsPanel(ValueModel localeModel, ValueModel quietModel) {
		super(BoxLayout.Y_AXIS);

		JLabel bigLabel = new JLabel("<html>Choose how to play test instructions.");
		add(bigLabel);
		add(Box.createVerticalStrut(10));

		Box row = Box.createHorizontalBox();
		row.add(new JLabel("Instructions language:"));

		// Fixed set of instruction languages offered. A locale missing here cannot be picked from
		// the combo.
		Locale[] locales = {
			new Locale("en"), new Locale("es"), new Locale("fr", "FR"), 
			new Locale("de", "DE"), new Locale("da", "DK"), new Locale("sv", "SE"), new Locale("ko", "KR"), new Locale("he", "IL") };
		// Sorts by display language in the JVM's default locale, so the order varies. With English
		// as the default, Danish comes before English and Korean before Spanish.
		Arrays.sort(locales, new Comparator<Locale>() {
			public int compare(Locale l1, Locale l2) {
				return l1.getDisplayLanguage().compareTo(l2.getDisplayLanguage());
			}
		});
		
		// SelectionInList ties the combo's selection to localeModel, so choosing an item writes
		// that Locale into the model.
		row.add(BasicComponentFactory.createComboBox(new SelectionInList<Locale>(locales, localeModel), 
			new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					// Shows the language name instead of the Locale's code form. A null value
					// passes null through for an empty cell.
					Locale l = (Locale) value;
					return super.getListCellRendererComponent(list, l == null ? null : l.getDisplayLanguage(), index, isSelected,
							cellHasFocus);
				}
			}));
		row.add(Box.createHorizontalGlue());
		add(row);

		add(Box.createVerticalStrut(10));

		// The checkbox is bound to quietModel, so ticking it sets the quiet value through that
		// model.
		AbstractButton quietCheck = BasicComponentFactory.createCheckBox(quietModel, "Disable audio for instructions");
		add(quietCheck);
		quietCheck.setMnemonic('D');
	}
}
