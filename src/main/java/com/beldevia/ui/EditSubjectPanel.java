/*
 * Builds the form for creating or editing a subject, with every editor bound to a buffered
 * presentation model so the bean changes only when Save commits. A null birth date marks a new
 * subject: it is given the first free subject number from the database and its gender is cleared
 * so one must be picked. The birth-date and gender labels report problems to a shared
 * ValidityChecker, and validate() refuses to save while any are flagged. A successful validate()
 * commits the buffers, checks for duplicate subjects, saves through Hibernate and can then open a
 * new session, leaving the result readable through getSubject().
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectEvent;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.CustomFields;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.ui.binding.AgeConverter;
import com.beldevia.ui.binding.EmptyFormatter;
import com.beldevia.ui.binding.MapValueAdapter;
import com.beldevia.ui.binding.SmartCalendarFormat;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Panel for entering subject's data.
 */
public class EditSubjectPanel extends JPanel
{
    /**
     * Holds the edited values in buffers; they reach the subject bean only through triggerCommit
     * in validate().
     */
    private final PresentationModel<SubjectInfo> subjectModel;
    private final BufferedValueModel subjectNumberModel;
    private final Set<String> hiddenFields = Prefs.getPrefs().getReadOnlySubjectFields();
    /**
     * Collects the errors raised by the birth-date and gender labels; validate() asks it whether
     * any remain.
     */
    private final ValidityChecker checker = new ValidityChecker();

    public SubjectInfo getSubject()
    {
        return subject;
    }

    /**
     * Stays null until validate() saves a subject or the duplicate-resolution callback supplies
     * one.
     */
    private SubjectInfo subject = null;

    /**
     * Disposed after a successful save, repacked when errors are shown, and cast to TOVAWindow for
     * its help button, so the window passed in must be of that type.
     */
    private final Window parent;


    /**
     * Finds the first subject number no subject uses, starting from the stored next_subject value
     * and counting up, then stores the found number back. Example: stored 100, with 100 and 101
     * taken, returns 102 and stores 102, so the next search starts by probing 102 again.
     */
    @Transactional
    private int assignSubjectNumber()
    {
        Session session = DB.getCurrentSession();

        // find the first unused subject number, starting at next_subject
        int subjNum = (Integer) session.createSQLQuery("select next_subject from tovaschema").uniqueResult();
        Criteria c;
        // One query per number already in use; the loop ends at the first number with no matching
        // subject.
        while (true)
        {
            c = session.createCriteria(SubjectInfo.class);
            c.add(Restrictions.eq("subjectNumber", subjNum));
            if (c.list().isEmpty())
            {
                break;
            }
            ++subjNum;
        }

        try
        {
            Statement st = session.connection().createStatement();
            st.executeUpdate("update tovaschema set next_subject = " + subjNum);
            st.close();
        }
        catch (SQLException ex)
        {
            // ignored: the stored value is only the starting point for the next search
        }
        return subjNum;

    }

    /** panel for entering subject's information */
    public EditSubjectPanel(Window parent,
                            SubjectInfo subject,
                            boolean showNewTestButton)
    {
        this.parent = parent;
        setLayout(new BorderLayout());

        final boolean newSubject = subject.getBirthDate() == null;

        subjectModel = new PresentationModel<SubjectInfo>(subject);
        JPanel fields = new LabelledPanel();
        fields.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // subject number
        subjectNumberModel = subjectModel.getBufferedModel("subjectNumber");
        // Only new subjects get a number here; existing subjects keep the one already in the bean.
        if (newSubject)
        {
            subjectNumberModel.setValue(assignSubjectNumber());
        }
        if (!hiddenFields.contains("Subject number"))
        {
            NumberFormat nf = NumberFormat.getInstance();
            // Without grouping, 12345 shows as 12345, not 12,345.
            nf.setGroupingUsed(false); //no commas
            JFormattedTextField field =
                BasicComponentFactory.createIntegerField(subjectNumberModel, nf, 0);
            field.setColumns(30);
            fields.add("Subject number:", field);
        }

        // [Name]
        BufferedValueModel nameModel = subjectModel.getBufferedModel("name");
        fields.add("Name:",
                   MaxLength.limit(BasicComponentFactory.createTextField(nameModel, false)));
        // [Birth date]
        Box dob = Box.createHorizontalBox();
        final ValueModel birthDateModel = subjectModel.getBufferedModel("birthDate");
        final EmptyFormatter birthDateFormatter = new EmptyFormatter(SmartCalendarFormat.getDateInstance(SmartCalendarFormat.MINIMUM_AGE));
        final JDescribedTextField birthField = new JDescribedTextField(birthDateFormatter);
        SimpleDateFormat sdf =
            (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
        // Makes a hint from the locale's short date pattern: "M/d/yy" becomes "mm/d/yy", then
        // "mm/dd/yy", then "mm/dd/yyyy".
        String pattern = sdf.toPattern();
        pattern = pattern.replace("M", "mm").replace("d", "dd");
        pattern = pattern.replace("yy", "yyyy");
        birthField.setDescription(pattern);
        Bindings.bind(birthField, birthDateModel);
        final ValidityLabel birthDateChecker = new ValidityLabel(checker,
                "Birthdate:",
                birthField);
        dob.add(birthField);
        // The verifier always returns true, so focus is never held in the field; it only sets or
        // clears the label's error. The initializer runs it once so the label starts out matching
        // the initial text.
        birthField.setInputVerifier(new InputVerifier()
                                    {
                                        {verify(null);}

                                        @Override
                                        public boolean verify(JComponent input)
                                        {
                                            birthDateChecker.flagError("You must enter a valid date."); //just in case of exception
                                            JFormattedTextField ftf = (JFormattedTextField)birthField;
                                            JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
                                            if (formatter != null)
                                            {
                                                String text = ftf.getText();
                                                try
                                                {
                                                    // Age runs from the parsed birth date to today; 3.9
                                                    // years, or more than 125, flags the error.
                                                    double years =
                                                        SubjectInfo.getAge(new GregorianCalendar(),
                                                                           (Calendar)formatter.stringToValue(text));
                                                    if (years < SmartCalendarFormat.MINIMUM_AGE || years > 125)
                                                    {
                                                        birthDateChecker.flagError("The subject must be between 4 and 125 years of age. Please verify the birth date.");
                                                    }
                                                    else
                                                    {
                                                        birthDateChecker.clearError();
                                                    }
                                                }
                                                catch (ParseException exc)
                                                {
                                                    birthDateChecker.flagError("This date was not recognized. Please enter a valid date in the format 'mm/dd/yyyy'.");
                                                }
                                            }
                                            // An invalid date does not block focus; Save enforces
                                            // it through the checker.
                                            return true;
                                        }
                                    });
        // The age label is derived from the buffered birth date, so it follows edits before any
        // commit.
        dob.add(BasicComponentFactory.createLabel(new AgeConverter(birthDateModel)));
        fields.add(dob, birthDateChecker);


        // Gender
        JPanel g = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // TRUE and FALSE each select one radio button; null selects neither.
        final ValueModel genderModel = subjectModel.getBufferedModel("male");
        JRadioButton male;
        g.add(male = BasicComponentFactory.createRadioButton(genderModel,
                Boolean.TRUE,
                "Male"));
        g.add(BasicComponentFactory.createRadioButton(genderModel,
              Boolean.FALSE,
              "Female"));
        if (newSubject)
        {
            // Clearing the value makes a new subject start with no gender chosen.
            genderModel.setValue(null);
        }
        final ValidityLabel genderChecker = new ValidityLabel(checker, "Gender:", male);
        // The initializer runs the check once, so a new subject with a cleared gender starts with
        // the error flagged.
        genderModel.addValueChangeListener(new PropertyChangeListener()
                                           {
                                               {propertyChange(null);}

                                               public void propertyChange(PropertyChangeEvent e)
                                               {
                                                   Boolean value = (Boolean)genderModel.getValue();
                                                   if (value == null)
                                                   {
                                                       genderChecker.flagError("You must select a gender.");
                                                   }
                                                   else
                                                   {
                                                       genderChecker.clearError();
                                                   }
                                               }
                                           });
        fields.add(g, genderChecker);

        // other fields -- that are editable
        ValueModel trigger = subjectModel.getTriggerChannel();
        ValueModel customFieldsModel = subjectModel.getModel("customFields");
        for (FieldDef customField : CustomFields.getFields().getSubjectFields())
        {
            if (hiddenFields.contains(customField.getName()))
            {
                //not needed
                continue;
            }
            ValueModel model = new MapValueAdapter(customFieldsModel,
                    customField);
            // Shares the trigger channel, so the commit in validate() also writes these
            // custom-field values.
            BufferedValueModel buffer = new BufferedValueModel(model, trigger);
            fields.add(customField + ":",
                       MaxLength.limit(BasicComponentFactory.createTextField(buffer, false)));
        }

        add(fields, BorderLayout.CENTER);

        // [button panel]
        Box subjectButtonBox = Box.createHorizontalBox();
        subjectButtonBox.add(Box.createHorizontalGlue());
        subjectButtonBox.add(mnemonicButton(KeyEvent.VK_S,
                                            new AbstractAction("Save")
                                            {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    // The arguments are the buffered, not yet committed
                                                    // values; the window closes only on true, and the
                                                    // duplicate path returns false so it stays open.
                                                    if (validate(false,
                                                                 subjectModel.getBean().getId(),
                                                                 (Calendar)birthDateModel.getValue(),
                                                                 (Boolean)genderModel.getValue(),
                                                                 (String)nameModel.getValue(),
                                                                 subjectNumberModel == null ? 0 :
                                                                 ((Integer)subjectNumberModel.getValue()).intValue()))
                                                    {
                                                        parent.dispose();
                                                    }

                                                }
                                            }
                                           ));
        // The new-session button appears only when creating a subject and when the caller asked
        // for it.
        if (newSubject && showNewTestButton)
        {
            subjectButtonBox.add(mnemonicButton(KeyEvent.VK_N,
                                                new AbstractAction("Save and start new session")
                                                {
                                                    public void actionPerformed(ActionEvent e)
                                                    {
                                                        if (validate(true,
                                                                     subjectModel.getBean().getId(),
                                                                     (Calendar)birthDateModel.getValue(),
                                                                     (Boolean)genderModel.getValue(),
                                                                     (String)nameModel.getValue(),
                                                                     subjectNumberModel == null ? 0 :
                                                                     ((Integer)subjectNumberModel.getValue()).intValue()))
                                                        {
                                                            parent.dispose();
                                                        }
                                                    }
                                                }
                                               ));
        }

        JComponent cancelButton = mnemonicButton(KeyEvent.VK_C, new DisposeAction(parent, "Cancel"));
        // Cancel skips input verification, so clicking it does not first run the birth-date
        // verifier on the focused field.
        cancelButton.setVerifyInputWhenFocusTarget(false);
        subjectButtonBox.add(cancelButton);
        subjectButtonBox.add(((TOVAWindow)parent).getHelpButton());
        subjectButtonBox.add(Box.createHorizontalGlue());
        add(subjectButtonBox, BorderLayout.SOUTH);
    }

    private static JComponent mnemonicButton(int vk, Action action)
    {
        JButton b = new JButton(action);
        // Mnemonics are set on every platform except Mac.
        if (!Platform.isMac())
        {
            b.setMnemonic(vk);
        }
        return b;
    }

    /**
     * The checks run in order: flagged fields, missing birth date, age range. Each failure returns
     * false before anything is committed, so the bean stays unchanged and the user can correct and
     * retry.
     */
    @Transactional
    private boolean validate(final boolean startSession,
                             Long id,
                             Calendar birthDate,
                             Boolean isMale,
                             String full_name,
                             int subjectNumber)
    {
        // True when flagged errors exist, which are then displayed.
        if (checker.displayInvalidFields())
        {
            // the shown messages make the form taller
            parent.pack();
            return false;
        }
        if (birthDate == null)
        {
            JOptionPane.showMessageDialog(this, "Please fill in the birth date.");
            return false;
        }
        // The same 4-to-125 year bounds as the field verifier, measured against today's date.
        double years = SubjectInfo.getAge(new GregorianCalendar(), birthDate);
        if (years < SmartCalendarFormat.MINIMUM_AGE || years > 125)
        {
            JOptionPane.showMessageDialog(null,
                                          "The subject must be between 4 and 125 years of age. Please verify the birth date.",
                                          "Invalid age",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Commit must come before the duplicate search and the save so both see the edited values;
        // from here on the bean carries them even when no save follows.
        subjectModel.triggerCommit();
        SubjectInfo newSubject = subjectModel.getBean();

        List matching = ResolveDuplicateSubjects.getMatchingSubjectsList(newSubject,
                        true);
        if (matching != null && matching.size() > 0)
        {
            // The duplicate frame takes over: its callback sets the subject and, when asked,
            // starts a session; returning false keeps this window open.
            new DeduplicateEditedSubjectFrame(parent, newSubject, new SubjectEvent()
            {
                public void withSubject(SubjectInfo s)
                {
                    subject = s;
                    if (startSession)
                    {
                        NewTestFrame.newTest(subject, new TestInfo());
                    }
                }
            });
            return false;
        }

        subject = newSubject;

        Session session = DB.getCurrentSession();
        // saveOrUpdate inserts a new subject or updates one that already exists, through the
        // thread's current Hibernate session.
        session.saveOrUpdate(subject);

        if (startSession)
        {
            // Queued on the event thread, so the new session opens after the current action
            // finishes and the caller has disposed this window.
            SwingUtilities.invokeLater(new Runnable()
                                       {
                                           public void run()
                                           {
                                               NewTestFrame.newTest(subject, new TestInfo());
                                           }
                                       });
        }
        return true;
    }
}
