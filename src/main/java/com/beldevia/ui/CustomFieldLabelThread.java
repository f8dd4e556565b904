/*
 * Shows one read-only label on the panel for each subject field definition whose name is not in
 * the hidden set, all during run(). Each label shows its field's value from the shared
 * custom-fields model.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;

import java.util.Set;

final class CustomFieldLabelThread extends Thread {
  
  final SubjectInformationPanel panel;
  private final Set hiddenFields;
  private final ValueModel customSubjectFieldsModel;
  
  CustomFieldLabelThread(final SubjectInformationPanel panel, final Set hiddenFields, final ValueModel customSubjectFieldsModel) {
    this.panel=panel;
    this.hiddenFields=hiddenFields;
    this.customSubjectFieldsModel=customSubjectFieldsModel;
  }
  
  public void run() {
      for (final FieldDef customSubjectField : PreferencesFrame.fieldData("SubjectFieldDef")) {
        // Hidden fields are matched by getName(), while the caption below uses the field
        // definition's string form.
        if (hiddenFields.contains(customSubjectField.getName())) continue;
        // Each label reads its text through an adapter built from the shared custom-fields model
        // and this field definition.
        ValueModel model = new MapValueAdapter(customSubjectFieldsModel, customSubjectField);
        panel.add(customSubjectField + ":", BasicComponentFactory.createLabel(model));
    }
  }

}
