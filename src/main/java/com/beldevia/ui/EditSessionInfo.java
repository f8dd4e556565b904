package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.CustomFields;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.ui.binding.MapValueAdapter;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.Calendar;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Dialogue box for ensuring and editing a test's information.
 */
public class EditSessionInfo extends TDialog {

  /**
   * One shared format displays and parses test dates within TEST_DATE_RANGE.
   */
  private static final Format dateFormat = SmartCalendarFormat
      .getDateTimeInstance(SmartCalendarFormat.TEST_DATE_RANGE);

  /**
   * Creates the dialogue box to ensure and edit a test's information
   * 
   * @param test  TestInfo storing the current test session information
   */
  public EditSessionInfo(final TestInfo test) {
    // Modal with no owner frame; the constructor returns only after the dialog is closed, because
    // setVisible(true) is its last step.
    super((JFrame) null,
        "Edit Session Information", true);
    this.setLayout(new BorderLayout());
    this.getRootPane().setBorder(
        BorderFactory.createEmptyBorder(6, 6, 6, 6));

    // Subject panel
    final SubjectInformationPanel subjectInfoPanel = new SubjectInformationPanel(
        test.getSubject(), true);
    subjectInfoPanel.setBorder(BorderFactory
        .createTitledBorder("Subject information"));
    this.add(subjectInfoPanel, BorderLayout.NORTH);

    // Main panel
    JPanel fields = new LabelledPanel();
    // presentation model wraps the test info
    final PresentationModel<TestInfo> testModel = new PresentationModel<TestInfo>(
        test);
    
    // List of fields to hide from the user
    Set<String> hiddenFields = (Prefs.getPrefs().getReadOnlySessionFields());

    // the date and time of the test - always shown
    String testDateLabelText = "Test Date:";
    // Buffered, so edits reach the TestInfo only on triggerCommit and are dropped by triggerFlush.
    final BufferedValueModel bvm = testModel.getBufferedModel("date");
    JFormattedTextField jtf = BasicComponentFactory.createFormattedTextField(bvm,
			dateFormat);
    fields.add(testDateLabelText, jtf);
    // if test date change, so changes the age
    bvm.addValueChangeListener(new PropertyChangeListener() {
    	{ propertyChange(null); }
		// Also called once by the instance initializer, so the age matches the initial test date
		// before any edit.
		public void propertyChange(PropertyChangeEvent evt) {
			subjectInfoPanel.updateAge((Calendar)bvm.getValue());
		}});
    
    // session number, unless hidden
    if (!hiddenFields.contains("Session number")) {
    // Hidden fields are matched by exact name against the read-only set from Prefs.
    fields.add("Session number:", BasicComponentFactory.createIntegerField(testModel.getBufferedModel("session")));
    }
    // tester name
    fields.add("Tester:", MaxLength.limit(BasicComponentFactory.createTextField(testModel.getBufferedModel("tester"))));
    // treatments given during the test
    JLabel medlabel = new JLabel("Treatments:", SwingConstants.TRAILING);
    medlabel.setAlignmentY(Component.TOP_ALIGNMENT);
    final ArrayListModel<Medication> meds = new ArrayListModel<Medication>(test
        .getMedications());
    // The buffered medications value becomes the list model edited by MedicationPanel, so Save
    // commits its changes with the rest.
    testModel.getBufferedModel("medications").setValue(meds);
    fields.add(new MedicationPanel(this, meds, test.isScreening()), medlabel);
    // Comments field for any comments the tester has
    final JTextArea commentsText = BasicComponentFactory.createTextArea(testModel.getBufferedModel("comments"));
    // Comments are limited to 1024 characters.
    MaxLength.limit(commentsText, 1024);
    commentsText.setWrapStyleWord(true);
    commentsText.setLineWrap(true);
    commentsText.setRows(8);
    fields.add("Comments:", new JScrollPane(commentsText));

    // buffered commit
    final ValueModel trigger = testModel.getTriggerChannel();
    // displays any custom fields
    final ValueModel customFieldsModel = testModel.getModel("customFields");
    for (final FieldDef customField : CustomFields.getFields().getSessionFields()) { 
    	// skips hidden custom fields
    	if (hiddenFields.contains(customField.getName())) {
			continue;
    	}
    	final ValueModel model = new MapValueAdapter(customFieldsModel, customField);
		// Custom field buffers share the model's trigger, so Save and Cancel commit or discard
		// them too.
		final BufferedValueModel buffer = new BufferedValueModel(model, trigger);
    	fields.add(customField + ":", MaxLength
          .limit(BasicComponentFactory.createTextField(buffer, false)));
    }

    // Button panel
    JPanel buttons = new JPanel();
    buttons.add(new JButton(new AbstractAction("Save") {
      public void actionPerformed(ActionEvent e) {
        // The date value must be a non-null Calendar; years before 1990 are rejected and the
        // dialog stays open.
        if (((Calendar) bvm.getValue()).get(Calendar.YEAR) < 1990) {
          JOptionPane.showMessageDialog(thisWindow,
              "No T.O.V.A. tests administered before 1990.",
              "Invalid Test Date", JOptionPane.ERROR_MESSAGE);
          return;
        }
        double age = test.getSubject().getAge((Calendar) bvm.getValue());
        // Ages from 4 to 125 pass; e.g. 3.9 or 125.5 are rejected and the dialog stays open for
        // correction.
        if (age < SmartCalendarFormat.MINIMUM_AGE || age > 125) {
          // Display error message
          JOptionPane
              .showMessageDialog(
                  thisWindow,
                  NarrowOptionMessage
                      .get("The T.O.V.A. test is not valid for subjects younger than 4 or older than 125. Perhaps you should verify the subject's Date of Birth and the Test Date/Time. Also, you could have a faulty system clock. "),
                  "Invalid Age", JOptionPane.ERROR_MESSAGE);

        } else {
        	// All info is good, so we'll continue 
          testModel.triggerCommit();
          // The commit comes first, so getBean holds the edited values when saved.
          setVisible(false);
          saveAndDispose(testModel.getBean());
        }
      }
    }));
    buttons.add(new JButton(new AbstractAction(
        "Advanced") {
      public void actionPerformed(ActionEvent e) {
        new AdvancedSessionInfoDialog(EditSessionInfo.this,
            test, testModel);
      }
    }));
    // Creates the cancel button for the panel
    buttons.add(new JButton(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        // Discards every buffered edit, custom fields included, leaving the TestInfo unchanged.
        testModel.triggerFlush(); // Reset - don't save
        dispose();
      }
    }));
    buttons.add(getHelpButton());

    // Adds the field and button panels to the dialogue box
    add(fields, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  
  // Saves the new session info and closes the dialogue box
  private void saveAndDispose(final TestInfo test) {
    // The database update runs off the event thread; dispose is posted back to it once the update
    // returns or throws.
    new Thread(new Runnable() {
      @Transactional
      public void run() {
        try {
          DB.getCurrentSession().update(test);
        } finally {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              dispose();
            }
          });
        }
      }
    }).start();
  }
}
