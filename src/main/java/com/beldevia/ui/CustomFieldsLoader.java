/*
 * Runs on its own thread to append to a labelled panel one read-only label per custom session
 * field from PreferencesFrame.fieldData, skipping any field whose name is in the hidden set.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;

import java.util.Set;

import javax.swing.JPanel;

final class CustomFieldsLoader extends Thread {

	final SessionInformationPanel panel;
	private final Set hiddenFields;
	private final ValueModel customFieldsModel;
	private final JPanel fields;

	CustomFieldsLoader(SessionInformationPanel panel, Set hiddenFields,
			ValueModel customFieldsModel, JPanel fields) {
		super();
		this.panel = panel;
		this.hiddenFields = hiddenFields;
		this.customFieldsModel = customFieldsModel;
		this.fields = fields;
	}

	public void run() {
		for (FieldDef customField : PreferencesFrame.fieldData("SessionFieldDef" )) {
			if (hiddenFields.contains(customField.getName()))
				continue;
			// Each visible field gets its own adapter over the shared custom-fields model, and its
			// row caption is the definition's string form plus a colon.
			ValueModel model = new MapValueAdapter(customFieldsModel,
					customField);
			fields.add(customField + ":", BasicComponentFactory
					.createLabel(model));
		}
	}
}
