/*
 * Shows a subject's name, gender, birthdate with age and, optionally, custom subject fields as
 * labelled rows. The birthdate and custom fields are bound labels; the age label is plain text
 * that updateAge refreshes.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.CustomFields;
import com.beldevia.ui.binding.MapValueAdapter;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.text.Format;
import java.util.Calendar;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;

public class SubjectInformationPanel extends LabelledPanel {

	private static final Format dateOnlyFormat = SmartCalendarFormat.getDateInstance(SmartCalendarFormat.MINIMUM_AGE);

	private final SubjectInfo subject;
	private final JLabel ageLabel;

	public SubjectInformationPanel(SubjectInfo subject, boolean customFields) {
		super();
		this.subject = subject;
		PresentationModel<SubjectInfo> subjectModel = new PresentationModel<SubjectInfo>(subject);

		add("Name:", new JLabel(subject.getName()));
		// Any subject for whom isMale is false is shown as Female.
		add("Gender:", new JLabel(subject.isMale() ? "Male" : "Female"));

		// Birthdate and age share one row
		Box row = Box.createHorizontalBox();
		row.setAlignmentX(LEFT_ALIGNMENT);
		// Bound to the birthDate property through the presentation model.
		row.add(BasicComponentFactory.createLabel(subjectModel.getModel("birthDate"), dateOnlyFormat));
		row.add(ageLabel = new JLabel(" (" + subject.ageString() + ")"));
		add("Birthdate:", row);

		// Without custom fields the panel ends after the birthdate row.
		if (!customFields) return;

		ValueModel customSubjectFieldsModel = subjectModel.getModel("customFields");
		Set<String> hiddenFields = Prefs.getPrefs().getReadOnlySubjectFields();
		for (FieldDef customField : CustomFields.getFields().getSubjectFields()) {
			// Fields listed as read-only in Prefs are skipped.
			if (hiddenFields.contains(customField.getName())) continue;
			// Adapts this field's entry in the customFields map to a value model for the label.
			ValueModel model = new MapValueAdapter(customSubjectFieldsModel, customField);
			add(customField+":",BasicComponentFactory.createLabel(model));
		}
	}

	public void updateAge(Calendar testTime) {
		// Recomputes the age relative to the given test time rather than through the no-argument
		// ageString used in the constructor.
		ageLabel.setText(" ("+ subject.ageString(testTime) +")");
	}

}
