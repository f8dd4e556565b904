package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class NewTestAction extends SingleSelectionAction<TestInfo> {
    public NewTestAction(String label, Selection<TestInfo> selection) {
        super(label, selection);
    }

    @Override
    protected void perform(TestInfo test) {
        final SubjectInfo subj = test.getSubject();
        if (subj == null) {
            return;
        }

        // The selected test only supplies the subject; the test actually opened comes from
        // testToUse().
        test = testToUse(subj);
        if (test != null) {
            // create new test window
            NewTestFrame.newTest(subj, test);
        }
    }

    @Transactional
    public static TestInfo testToUse(final SubjectInfo subj) {
        // Tests of this subject that have no events are the incomplete ones.
        List tests = DB.query(TestInfo.class, Restrictions.conjunction().add(
            Restrictions.eq("subject", subj)).add(Restrictions.isEmpty("events")));
        if ((tests == null) || tests.isEmpty()) {
            // now make a new test for this subject
            return new TestInfo();
        }
        // offer each incomplete test of this subject for reuse
        Session s = DB.getCurrentSession();
        for (Iterator i = tests.iterator(); i.hasNext();) {
            TestInfo test = (TestInfo) i.next();

            // bring up test
            String msg = "Existing incomplete session found, created on "
                + DateFormat.getDateTimeInstance().
                format(test.getDate().getTime());
            if (test.getTester() != null && test.getTester().length() > 0) {
                msg += " by " + test.getTester();
            }
            msg += ". Reuse this test?";
            // Closing the dialog returns CLOSED_OPTION, which is handled just like Cancel.
            switch (JOptionPane.showConfirmDialog(null, msg,
                "Incomplete test found!", JOptionPane.YES_NO_CANCEL_OPTION)) {
                case JOptionPane.YES_OPTION:
                    // this test was selected as the one to use
                    return test;
                // null tells perform() not to open a test window.
                case JOptionPane.CANCEL_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    // cancelled test creation
                    return null;
                // No deletes the offered test in the current session and moves on to the next one.
                default:
                    // delete test, try next
                    s.delete(test);
                    break;
            }
        }
        // Every incomplete test was declined, so start a fresh one.
        return new TestInfo();
    }
}
