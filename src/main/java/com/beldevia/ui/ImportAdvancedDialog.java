/*
 * Swing dialog where the user gives fixed values to subject and session custom fields for an
 * import. The left list holds fields without a value, built from CustomFields. The right list is
 * the caller's own model, so every Add and Remove changes the caller's data directly. Add opens a
 * modal prompt for the value, and Remove turns defined fields back into undefined ones.
 */
package com.beldevia.ui;

import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.ImportField;
import com.beldevia.db.CustomFields;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportAdvancedDialog extends TDialog {
	/**
	 * Fields still waiting for a value; rebuilt from CustomFields each time the dialog is
	 * constructed.
	 */
	private final ArrayListModel<ImportField.Undefined> undefinedFieldsModel = new ArrayListModel<ImportField.Undefined>();
	/**
	 * The caller's list model, shared rather than copied, so changes made here are seen by the
	 * caller after the dialog closes.
	 */
	private final ArrayListModel<ImportField.Defined> definedFields;

	/**
	 * Modal prompt whose constructor shows it and blocks. Afterwards getValue holds the typed
	 * text, or null if the user pressed Cancel or closed the window.
	 */
	private class AddImportValueDialog extends TDialog {
		private String value = null;

		private AddImportValueDialog(final TFrame parent, final ImportField.Undefined field) {
			super(parent, "Define value", true);
			final TDialog thisDialog = this;
			final Box box = Box.createVerticalBox();
			box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			add(box);

			JLabel label;
			box.add(label = new JLabel("Reset the imported field '" + field.getName() + "' to:"));
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			final JTextField textField;
			box.add(textField = new JTextField());
			textField.setAlignmentX(Component.LEFT_ALIGNMENT);

			JPanel panel;
			panel = new JPanel();
			JButton button;
			panel.add(button = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					thisDialog.setVisible(false);
					value = textField.getText();
				}
			}));
			button.setMnemonic(KeyEvent.VK_O);
			getRootPane().setDefaultButton(button);

			panel.add(button = new JButton(new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					thisDialog.setVisible(false);
					value = null;
				}
			}));
			button.setMnemonic(KeyEvent.VK_C);

			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			box.add(panel);
			pack();
			setLocationRelativeTo(null);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			// Modal: blocks until the user closes the dialog
			setVisible(true);
		}

		/**
		 * May return an empty string when OK is pressed with an empty field; only null means the
		 * user cancelled.
		 */
		public String getValue() {
			return value;
		}

	}

	public ImportAdvancedDialog(final TFrame parent, final ArrayListModel<ImportField.Defined> definedList) {
		super(parent, "Advanced", true);
		setLayout(new BorderLayout(10, 10));
		getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Must be assigned before populateSessionTableModels runs, because that method clears this
		// model.
		definedFields = definedList;
		populateSessionTableModels();
		final JList remainingList = new JList(undefinedFieldsModel);
		final JList usedList = new JList(definedList);
		remainingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final Box buttons = Box.createVerticalBox();
		JButton add;
		buttons.add(add = new JButton(new AbstractAction("Add >") {
			public void actionPerformed(ActionEvent e) {
				final ImportField.Undefined undefined = (ImportField.Undefined) remainingList.getSelectedValue();
				final AddImportValueDialog dialog = new AddImportValueDialog(parent, undefined);
				// The dialog has already been closed when its constructor returns, so the response
				// can be read at once.
				final String response = dialog.getValue();
				dialog.dispose();
				// A cancelled prompt leaves both lists unchanged.
				if (response == null) return;
				if (undefined == null) return;

				// Moves the field across: it leaves the left list, is wrapped with its value, and
				// the new entry is selected and scrolled into view on the right.
				undefinedFieldsModel.remove(undefined);
				final ImportField.Defined defined = new ImportField.Defined(undefined, response);
				definedList.add(defined);
				usedList.setSelectedValue(defined, true);
			}
		}));
		add.setMnemonic(KeyEvent.VK_A);
		// Stays disabled until the selection listener sees a selected row.
		add.setEnabled(false);
		JButton remove;
		buttons.add(remove = new JButton(new AbstractAction("< Remove") {
			public void actionPerformed(ActionEvent e) {
				ImportField.Defined defined = null;
				ImportField.Undefined undefined = null;
				// The right list keeps the default selection mode, so several fields can be
				// removed at once. Each becomes a new Undefined entry, and only the last one is
				// selected on the left.
				for (final Object o : usedList.getSelectedValuesList()) {
					defined = (ImportField.Defined) o;
					if (defined == null) return;
					definedList.remove(defined);
					undefinedFieldsModel.add(undefined = new ImportField.Undefined(defined));
				}
				if (undefined != null) remainingList.setSelectedValue(undefined, true);
			}
		}));
		remove.setMnemonic(KeyEvent.VK_R);
		remove.setEnabled(false);
		JButton button;
		buttons.add(button = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		button.setMnemonic(KeyEvent.VK_C);

		// Enter closes the dialog.
		getRootPane().setDefaultButton(button);

		remainingList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				add.setEnabled(!remainingList.isSelectionEmpty());
			}
		});
		usedList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				final boolean hasSelection = !usedList.isSelectionEmpty();
				remove.setEnabled(hasSelection);
			}
		});
		add(new JLabel("Set the value(s) for custom field(s) to default to:"), BorderLayout.NORTH);
		add(new JScrollPane(remainingList), BorderLayout.WEST);
		add(buttons, BorderLayout.CENTER);
		add(new JScrollPane(usedList), BorderLayout.EAST);

		pack();
		setLocationRelativeTo(null);
		// Hidden rather than disposed when closed from the title bar, the same as the Close
		// button.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	}


	private void populateSessionTableModels() {
		undefinedFieldsModel.clear();
		// Subject fields are listed before session fields. The tag string tells the two kinds
		// apart inside each Undefined entry.
		List<FieldDef> customFieldsList = CustomFields.getFields().getSubjectFields();

		for (final FieldDef f : customFieldsList) {
			undefinedFieldsModel.add(new ImportField.Undefined("SubjectFieldDef", f));
		}

		customFieldsList = CustomFields.getFields().getSessionFields();
		for (final FieldDef f : customFieldsList) {
			undefinedFieldsModel.add(new ImportField.Undefined("SessionFieldDef", f));
		}
		// Clears the caller's list, so any values defined before this dialog was built are
		// discarded.
		definedFields.clear();
	}
}
