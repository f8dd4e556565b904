/*
 * Edits the import settings of the shared AdminPrefs object through buffered JGoodies models, so
 * checkbox, radio and text changes stay pending until OK commits them or Cancel flushes them. One
 * listener keeps the group-number destination controls enabled or disabled in step with three of
 * those settings. On OK the dialog also makes sure a field definition exists for each chosen
 * custom destination, then hides itself with canceled set to false. Because the dialog is modal,
 * the constructor returns only after it is hidden, and callers then read canceled.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ImportOptions extends JDialog {
	private final PresentationModel<AdminPrefs> prefsModel;
	private final JDialog thisFrame;

	/**
	 * Starts true, so closing the window from its title bar leaves the import marked as canceled.
	 */
	public boolean canceled = true;

	public ImportOptions(JFrame parent, File[] files) {
		super(parent, "Import Options", true);
		thisFrame = this;

		// Every model taken below is buffered, so nothing reaches AdminPrefs until triggerCommit.
		prefsModel = new PresentationModel<AdminPrefs>(AdminPrefs.getPrefs());

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5,5,5,5));
		
		contentPanel.add(new JLabel("Import T.O.V.A. 7 files"), BorderLayout.NORTH);
		
		Box optionsBox = Box.createVerticalBox();

		ValueModel importSubjNumModel = prefsModel.getBufferedModel("importSubjectNumbers");
		optionsBox.add(BasicComponentFactory.createCheckBox(importSubjNumModel, "Import T.O.V.A. 7 subject numbers"));

		ValueModel importGroupNumModel = prefsModel.getBufferedModel("importGroupNumbers");
		optionsBox.add(BasicComponentFactory.createCheckBox(importGroupNumModel, "Import group number"));
		
		JPanel importToPanel = new JPanel(new BorderLayout());
		// Zero alignment matches the check boxes above it, so BoxLayout lines up their left edges.
		importToPanel.setAlignmentX(0);
		importToPanel.setBorder(new EmptyBorder(0,24,0,0));

		ValueModel importToSubjNumModel = prefsModel.getBufferedModel("importToSubjectNumber");
		
		// Both radio buttons share one model: false selects the custom field and true selects
		// adding the group number to the imported subject number.
		JRadioButton importToCustomField = BasicComponentFactory.createRadioButton(importToSubjNumModel, false, "to custom field");
		importToPanel.add(importToCustomField, BorderLayout.WEST);

		final ValueModel customGroupNumberFieldModel = prefsModel.getBufferedModel("customGroupNumberField");
		JTextField customGroupNumberField = BasicComponentFactory.createTextField(customGroupNumberFieldModel);
		importToPanel.add(customGroupNumberField, BorderLayout.CENTER);

		JRadioButton importToSubjNum = BasicComponentFactory.createRadioButton(importToSubjNumModel, true, "add to imported subject number");
		importToPanel.add(importToSubjNum, BorderLayout.SOUTH);

		
		PropertyChangeListener enabler = new PropertyChangeListener() {
			{
				// Running the handler once at construction makes the initial enabled states match
				// the stored preferences before any change event fires.
				propertyChange(null);
			}
			
			public void propertyChange(PropertyChangeEvent e) {
				// Unboxing needs each of these properties to hold a non-null Boolean.
				boolean importSubjNum = (Boolean) importSubjNumModel.getValue();
				boolean importGroupNum = (Boolean) importGroupNumModel.getValue();
				boolean importingToSubjNum = (Boolean) importToSubjNumModel.getValue();
				
				// Setting the model fires this listener again. For example, clearing
				// subject-number import while "add to imported subject number" is selected
				// switches the model to false, and the second pass enables the custom field text
				// box if group import is on.
				if (!importSubjNum)
					importToSubjNumModel.setValue(false);
				
				importToCustomField.setEnabled(importGroupNum);
				// This uses the value read before the reset above, and the nested call triggered
				// by that reset fixes the text field's state.
				customGroupNumberField.setEnabled(importGroupNum && !importingToSubjNum);
				importToSubjNum.setEnabled(importGroupNum && importSubjNum);

			}
		};

		importSubjNumModel.addValueChangeListener(enabler);
		importGroupNumModel.addValueChangeListener(enabler);
		importToSubjNumModel.addValueChangeListener(enabler);
		
		optionsBox.add(importToPanel);
		
		Box row;
		
		row = Box.createHorizontalBox();
		row.setAlignmentX(0);

		ValueModel importHeightModel = prefsModel.getBufferedModel("importHeight");

		row.add(BasicComponentFactory.createCheckBox(importHeightModel, "Import height to"));
		ValueModel importHeightToModel = prefsModel.getBufferedModel("importHeightTo");
		row.add(BasicComponentFactory.createTextField(importHeightToModel));
		row.add(Box.createHorizontalStrut(5));
		row.add(new JLabel("field"));

		optionsBox.add(row);

		row = Box.createHorizontalBox();
		row.setAlignmentX(0);

		ValueModel importWeightModel = prefsModel.getBufferedModel("importWeight");

		row.add(BasicComponentFactory.createCheckBox(importWeightModel, "Import weight to"));
		ValueModel importWeightToModel = prefsModel.getBufferedModel("importWeightTo");
		row.add(BasicComponentFactory.createTextField(importWeightToModel));
		row.add(Box.createHorizontalStrut(5));
		row.add(new JLabel("field"));

		optionsBox.add(row);
		
		contentPanel.add(optionsBox);
		add(contentPanel);
		
		JPanel buttonPanel = new JPanel();
		{
			JButton b;
			b = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					// Committing first copies the buffered values into AdminPrefs. The models are
					// read afterwards and still return the values the user chose.
					prefsModel.triggerCommit();
					
					// A subject field definition is needed only when group numbers are imported
					// into a custom field rather than appended to the subject number.
					if ((Boolean)importGroupNumModel.getValue() && !(Boolean)importToSubjNumModel.getValue())
						addCustomField((String) customGroupNumberFieldModel.getValue(), "SubjectFieldDef");

					if ((Boolean)importHeightModel.getValue())
						addCustomField((String) importHeightToModel.getValue(), "SessionFieldDef");

					if ((Boolean)importWeightModel.getValue())
						addCustomField((String) importWeightToModel.getValue(), "SessionFieldDef");
					
					// Hiding rather than disposing lets the modal setVisible call in the
					// constructor return, so the caller sees canceled as false.
					canceled = false;
					thisFrame.setVisible(false);
				}
			});
			buttonPanel.add(b);

			b = new JButton(new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					// Flushing drops the pending edits, so AdminPrefs keeps its previous values.
					prefsModel.triggerFlush();
					canceled = true;
					thisFrame.setVisible(false);
				}
			});
			buttonPanel.add(b);
		}
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		// Closing from the title bar skips both button handlers, so canceled stays true.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	@Transactional
	private void addCustomField(String name, String entity) {
		Session session = DB.getCurrentSession();

		// The entity name string picks the mapped entity, so the same FieldDef class can be saved
		// either as a subject field or as a session field.
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));

		// uniqueResult gives null when no row matches and throws when more than one does.
		FieldDef field = (FieldDef) c.uniqueResult();

		// If a definition with this name already exists, it is left as it is.
		if (field == null)
		{
			field = new FieldDef(name);
			field.setPersonal(true);
			session.save(entity, field);
		}
	}
}
