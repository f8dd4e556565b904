/*
 * Builds and shows a modal dialog for editing one test session, with the subject's details on top,
 * a form of session fields in the middle and Save, Advanced and Cancel buttons below. The session
 * fields, including the custom fields, write through buffered value models that share the
 * presentation model's trigger channel, so the bean only changes when Save commits and Cancel
 * discards every pending edit at once. Save checks the test date and the subject's age at that
 * date, commits, hides the dialog and then stores the bean on a background thread before
 * disposing. Since the dialog is modal, the constructor returns only after the dialog closes.
 */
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.Calendar;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.hibernate.Session;

public class EditSessionInfo extends TDialog
{
    /**
     * One shared parser and display format for the test date field; the range argument comes from
     * SmartCalendarFormat.
     */
    private static final Format dateFormat
            = SmartCalendarFormat.getDateTimeInstance(SmartCalendarFormat.TEST_DATE_RANGE);


    /** dialog for editing a session's information */
    public EditSessionInfo(TestInfo test)
    {
        // The owner is null and the dialog is modal, so the setVisible(true) call at the end of
        // this constructor blocks until the dialog is hidden or disposed.
        super((Window) null, "Edit Session Information", true);

        setLayout(new BorderLayout());
        getRootPane().setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final SubjectInformationPanel subjectInfoPanel
        = new SubjectInformationPanel(test.getSubject(), true);
        subjectInfoPanel.setBorder(BorderFactory.createTitledBorder("Subject information"));
        add(subjectInfoPanel, BorderLayout.NORTH);

        JPanel fields = new LabelledPanel();
        PresentationModel<TestInfo> testModel = new PresentationModel<TestInfo>(test);
        // Names in this set get no editor here, which leaves their stored values untouched; it is
        // checked against "Session number" and each custom session field name.
        Set<String> hiddenFields = Prefs.getPrefs().getReadOnlySessionFields();

        // [Date/Time]
        String testDateLabelText = "Test Date:";
        // Buffered, so typing changes only the buffer; the bean's date changes on triggerCommit.
        final BufferedValueModel dateModel = testModel.getBufferedModel("date");
        fields.add(testDateLabelText,
                   BasicComponentFactory.createFormattedTextField(dateModel, dateFormat));
        // Keeps the subject panel's age display in step with the edited test date; the initializer
        // block calls propertyChange once so the age is shown before any edit, and the event
        // argument is never read, so null is fine.
        dateModel.addValueChangeListener(new PropertyChangeListener()
                                         {
                                             {propertyChange(null);}

                                             @Override
                                             public void propertyChange(PropertyChangeEvent e)
                                             {
                                                 subjectInfoPanel.updateAge((Calendar)dateModel.getValue());
                                             }
                                         });
        // [Session number]
        if (!hiddenFields.contains("Session number"))
        {
            fields.add("Session number:",
                       BasicComponentFactory.createIntegerField(testModel.getBufferedModel("session")));
        }
        // [Tester]
        fields.add("Tester:",
                   MaxLength.limit(BasicComponentFactory.createTextField(testModel.getBufferedModel("tester"))));

        // [Medications]
        JLabel medlabel = new JLabel("Treatments:", SwingConstants.TRAILING);
        medlabel.setAlignmentY(0);
        // The medication panel edits this list, not the bean's own collection; putting it into the
        // buffered "medications" model makes Save write it to the bean and Cancel drop it.
        ArrayListModel<Medication> meds = new ArrayListModel<Medication>(test.getMedications());
        testModel.getBufferedModel("medications").setValue(meds);
        fields.add(new MedicationPanel(this, meds), medlabel);

        // [Comments]
        JTextArea commentsText =
            BasicComponentFactory.createTextArea(testModel.getBufferedModel("comments"));
        // Caps the comments text at 1024 characters.
        MaxLength.limit(commentsText, 1024);
        commentsText.setWrapStyleWord(true);
        commentsText.setLineWrap(true);
        commentsText.setRows(8);
        fields.add("Comments:", new JScrollPane(commentsText));
        // Each custom-field buffer below uses this trigger, so the same triggerCommit and
        // triggerFlush that handle the built-in fields also handle them.
        ValueModel trigger = testModel.getTriggerChannel();
        // Unbuffered model of the bean's custom-field map; each MapValueAdapter reads and writes
        // one entry of it, keyed by the field definition.
        ValueModel customFieldsModel = testModel.getModel("customFields");
        for (FieldDef customField : CustomFields.getFields().getSessionFields())
        {
            if (hiddenFields.contains(customField.getName()))
            {
                //not needed
                continue;
            }
            ValueModel model = new MapValueAdapter<String, String>(customFieldsModel,
                    customField);
            BufferedValueModel buffer = new BufferedValueModel(model, trigger);
            fields.add(customField + ":",
                       MaxLength.limit(BasicComponentFactory.createTextField(buffer, false)));
        }

        // [Buttons]
        JPanel buttons = new JPanel();

        buttons.add(new JButton(new AbstractAction("Save")
                                {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                        // Rejects dates before 1990: a test date in 1989 shows the
                                        // error and returns with nothing committed, leaving the
                                        // dialog open for correction.
                                        if (((Calendar)dateModel.getValue()).get(Calendar.YEAR) < 1990)
                                        {
                                            JOptionPane.showMessageDialog(thisWindow,
                                                                          "No T.O.V.A. tests administered before 1990.",
                                                                          "Invalid Test Date",
                                                                          JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }

                                        // Age is taken at the buffered test date, not today; ages
                                        // of exactly 4 or 125 pass, while 3.9 or 125.1 show the
                                        // error and return.
                                        double age = test.getSubject().getAge((Calendar)dateModel.getValue());
                                        if (age < 4 || age > 125)
                                        {
                                            JOptionPane.showMessageDialog(thisWindow,
                                                                          NarrowOptionMessage.get("The T.O.V.A. test is not valid for subjects " +
                                                                                                  "younger than 4 or older than 125. Perhaps you should verify " +
                                                                                                  "the subject's Date of Birth and the Test Date/Time. " +
                                                                                                  "Also, you could have a faulty system clock. "),
                                                                          "Invalid Age",
                                                                          JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }

                                        // Commit must come first so the bean handed to
                                        // saveAndDispose holds the edited values; hiding the
                                        // dialog lets it disappear at once while the save runs.
                                        testModel.triggerCommit();
                                        setVisible(false);
                                        saveAndDispose((TestInfo)testModel.getBean());
                                    }
                                }));

        buttons.add(new JButton(new AbstractAction("Advanced...")
                                {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                        // Receives the same test and presentation model, so the
                                        // advanced dialog works on the same bean as this form.
                                        new AdvancedSessionInfoDialog(null, test, testModel);
                                    }
                                }));

        buttons.add(new JButton(new AbstractAction("Cancel")
                                {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                        // Flushing resets every buffer, including the custom
                                        // fields and the medications list, so the bean keeps its
                                        // original values.
                                        testModel.triggerFlush();
                                        dispose();
                                    }
                                }));


        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Runs the update on a new thread so the event thread is not held by the database; update
     * attaches the edited bean to the thread's current Hibernate session and schedules it for
     * writing.
     */
    private void saveAndDispose(final TestInfo test)
    {
        new Thread(new Runnable()
        {
            @Transactional
            public void run()
            {
                try
                {
                    Session session = DB.getCurrentSession();
                    session.update(test);
                }
                finally
                {
                    // The finally block disposes the dialog even when the update throws; the
                    // disposal is queued onto the Swing event thread instead of being done from
                    // this worker thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            dispose();
                        }
                    });
                }
            }

        }
        ).start();
    }
}
