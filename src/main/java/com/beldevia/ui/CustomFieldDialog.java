/*
 * Asks for a custom field's name and whether the field holds protected health information, showing
 * itself from the constructor. Callers read the result afterwards through getName and isPersonal.
 * canceled starts true and only OK clears it, so Cancel or closing the window leaves getName
 * returning null.
 */
package com.beldevia.ui;

import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Dialog to get new name for a custom field.
 *
 */
@SuppressWarnings("serial")
public class CustomFieldDialog extends TDialog {
	private final JTextField name;
	private final JCheckBox personal;
	private boolean canceled = true;

	public CustomFieldDialog(Window aParent, String aTitle, String aName, boolean aChecked)
			throws HeadlessException {
		super(aParent, aTitle, true);

		setLayout(new BorderLayout());

		JPanel buttons = new JPanel();

		JButton b;
		buttons.add(b = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				canceled = false;
			}
		}));
		getRootPane().setDefaultButton(b);
		// Mnemonics here and below are set only when not running on the Mac.
		if( ! Platform.isMac() ) b.setMnemonic(KeyEvent.VK_O);

		buttons.add(b = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		if( ! Platform.isMac() ) b.setMnemonic(KeyEvent.VK_C);

		final JLabel label = new JLabel("Field name", SwingConstants.LEFT);
		add(label, BorderLayout.NORTH);

		JPanel fields = new JPanel(new BorderLayout());

		fields.add(name = new JTextField(aName), BorderLayout.CENTER);

		if( ! Platform.isMac() ) label.setDisplayedMnemonic('n');
		label.setLabelFor(name);

		fields.add(personal = new JCheckBox("This field contains protected health information (PHI).", aChecked),
				BorderLayout.SOUTH);
		if( ! Platform.isMac() ) personal.setMnemonic(KeyEvent.VK_P);

		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Returns the checkbox state whether or not the dialog was canceled.
	 */
	public boolean isPersonal() {
		return personal.isSelected();
	}

	/**
	 * Overrides Component.getName, so any code asking this component for its name gets the entered
	 * text, or null after a cancel.
	 */
	public String getName() {
		if( canceled ) return null;
		return name.getText();
	}
}
