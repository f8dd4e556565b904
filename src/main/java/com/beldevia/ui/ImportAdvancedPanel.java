/*
 * Builds a two-list editor in which custom subject and session fields move from an "undefined"
 * list to a caller-supplied "defined" list once the user types a value for them in a modal dialog.
 * The constructor fills the undefined model from CustomFields and clears the defined list, then
 * wires Add and Remove buttons that move entries between the two models. Each button is enabled
 * only while its source list has a selection, and the dialog blocks until dismissed, so the chosen
 * value is read right after it returns.
 */
package com.beldevia.ui;

import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.ImportField.Defined;
import com.beldevia.data.ImportField.Undefined;
import com.beldevia.db.CustomFields;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that lets the user pick custom subject and session fields and define
 * a value for each of them.
 */
public class ImportAdvancedPanel extends JPanel
{

	/** A model containing the custom fields that have not been given a value
	 * yet; these are the ones that are available to be set to values. */
	private final ArrayListModel<Undefined> undefinedFieldsModel = new ArrayListModel<Undefined>();
	
	/** A list containing all of the fields which have a forced value. */
	private final ArrayListModel<Defined> definedFields;
	
	/**
	 * Owner frame for the modal value dialog.
	 */
	private final TFrame parent;
	
    /**
     * Modal prompt for one field's value; construction shows it and blocks until OK, Cancel or the
     * window close hides it.
     */
    private class AddImportValueDialog extends TDialog
	{
		/**
		 * Stays null unless OK is pressed, so null means cancelled or closed; OK with an empty
		 * text box yields "" rather than null.
		 */
		private String value = null;

		private AddImportValueDialog(Undefined field)
		{
			super(parent, "Define value", true);
			final TDialog thisDialog = this;

			Box box = Box.createVerticalBox();
			box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			add(box);

			JLabel label;
			box.add(label = new JLabel("Reset the imported field '" + field.getName() + "' to:"));
			label.setAlignmentX(0.0f);

			final JTextField valueField;
			box.add(valueField = new JTextField());
			valueField.setAlignmentX(0.0f);

			JPanel p = new JPanel();
			p.add(new JButton(new AbstractAction("OK") {
					@Override
					public void actionPerformed(ActionEvent ev) {
						thisDialog.setVisible(false);
						value = valueField.getText();
					}
				}));

			p.add(new JButton(new AbstractAction("Cancel") {
					@Override
					public void actionPerformed(ActionEvent ev) {
						thisDialog.setVisible(false);
						value = null;
					}
				}));
			p.setAlignmentX(0.0f);
			box.add(p);

			pack();
			setLocationRelativeTo(null);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			// Because the dialog is modal, this call returns only after a button or the close box
			// hides it, so callers may read getValue as soon as the constructor returns.
			setVisible(true);
		}

		public String getValue()
		{
			return value;
		}

	}
    
	/**
	 * The given list is emptied by populateSessionTableModels, so any values the caller already
	 * placed in it are discarded.
	 */
	public ImportAdvancedPanel(TFrame parent, ArrayListModel<Defined> definedList)
	{

		this.definedFields = definedList;
		this.parent = parent;
		
		// Must run after definedFields is assigned, since it clears that list.
		populateSessionTableModels();

		
		
		// Create a dual-list box with add/remove buttons between the list of fields
		// without a value and the list of fields with a defined value
		final JList remainingList = new JList(undefinedFieldsModel);
		final JList usedList = new JList(definedList);

		final JButton add = new JButton(new AbstractAction("Add >") {
				public void actionPerformed(ActionEvent e)
				{
					Undefined undefined = (Undefined)remainingList.getSelectedValue();
					AddImportValueDialog dialog = new AddImportValueDialog(undefined);
					// Read only after the blocking dialog is hidden; the caller disposes it
					// because HIDE_ON_CLOSE only hides it.
					String response = dialog.getValue();
					dialog.dispose();
					// A null response means Cancel or the close box, so the field stays undefined;
					// an empty string still defines it.
					if (response == null) {
						return;
					}
					if (undefined == null) {
						return;
					}
					// The field leaves the undefined model, so it cannot be given a second value
					// until it is removed again.
					undefinedFieldsModel.remove(undefined);
					Defined defined = new Defined(undefined, response);
					definedList.add(defined);
					usedList.setSelectedValue(defined, true);
				}
			});
		add.setMnemonic(KeyEvent.VK_A);
		add.setEnabled(false);

		final JButton remove = new JButton(new AbstractAction("< Remove") {
				public void actionPerformed(ActionEvent e)
				{
					Defined item = (Defined)usedList.getSelectedValue();
					if (item == null) {
						return;
					}
					definedList.remove(item);
					// A fresh Undefined is built from the defined entry and appended, so the field
					// returns at the end of the list, not at its old position.
					Undefined undefined = new Undefined(item);
					undefinedFieldsModel.add(undefined);
					remainingList.setSelectedValue(undefined, true);
				}
			});
		remove.setMnemonic(KeyEvent.VK_R);
		remove.setEnabled(false);

		remainingList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent ev) {
					// Keeps Add disabled while nothing is chosen, so the action normally receives
					// a selected field.
					add.setEnabled(!remainingList.isSelectionEmpty());
				}
			});
		usedList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent ev) {
					boolean hasSelection = !usedList.isSelectionEmpty();
					remove.setEnabled(hasSelection);
				}
			});

		Box buttons = Box.createVerticalBox();
		buttons.add(add);
		buttons.add(remove);
		
		setLayout(new BorderLayout());
		JPanel p = new JPanel();
		p.add(new JScrollPane(remainingList));
		p.add(buttons);
		p.add(new JScrollPane(usedList));
		add(p, BorderLayout.CENTER);
	}

	/**
	 * Reset the source and destination lists to their defaults, removing 
	 * any values defined before.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void populateSessionTableModels() {
		// Subject fields are added before session fields, each tagged with its kind string, e.g.
		// two subject and one session field give three entries in that order.
		undefinedFieldsModel.clear();
		List<FieldDef> customFieldsList = CustomFields.getFields()
				.getSubjectFields();
		for (FieldDef field : customFieldsList) {
			undefinedFieldsModel.add(new Undefined("SubjectFieldDef", field));
		}
		customFieldsList = CustomFields.getFields().getSessionFields();
		for (FieldDef field : customFieldsList) {
			undefinedFieldsModel.add(new Undefined("SessionFieldDef", field));
		}
		definedFields.clear();
	}
}
