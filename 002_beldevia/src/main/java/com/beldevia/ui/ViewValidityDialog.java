/*
 * Builds and shows a one-off HTML summary of a test session in a dialog. It loads the session,
 * lists the subject's details, and analyses the responses against the test's stimulus pattern to
 * get an interpretation. A valid result gives a single line. Otherwise the dialog adds the
 * administered percentage, the response count, when and by whom the test was run, completeness and
 * any recorded errors. All of this happens in the constructor, which ends by making the dialog
 * visible.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @see Interpretation
 */
public class ViewValidityDialog extends TDialog {

    /**
     * Default-locale formatters, shared statically, one for the date and one for the time of day.
     */
    private static final DateFormat fmtDate = DateFormat.getDateInstance();
    private static final DateFormat fmtAtTime = DateFormat.getTimeInstance();

    /**
     * @param session a raw test session
     */
    public ViewValidityDialog(TestInfo session) {
        super("View Blind Session");
        TestInfo test = TestInfo.loadLazy(session);
        StringBuffer msg = new StringBuffer("<html>");
        // Subject Info
        SubjectInfo subject = test.getSubject();
        // The name line is left out when the name is empty; birth date and gender are always
        // shown.
        if (!subject.getName().isEmpty()) {
            msg.append("Name: ").append(subject.getName()).append("<br>");
        }
        msg.append("Date of birth: ").append(fmtDate.format(subject.getBirthDate().getTime())).append("<br>");
        msg.append("Gender: ").append(subject.isMale() ? "Male" : "Female").append("<br><br>");
        // Interpret Test
        TestPattern pattern = TestPattern.getForTest(test);
        // The analysis result is keyed by Group; the same map feeds the Interpretation and, when
        // the test is not valid, the total statistics below.
        Map<Group,Analysis> blocks = Analysis.analyze(pattern, test.getResponses(), 150);
        Interpretation interpretation = new Interpretation(test, null, blocks);
        if (interpretation.getValidity() == Interpretation.Validity.VALID) {
            msg.append("This is a valid test.");
        } else {
            // The Group.T entry supplies the session totals: target plus nontarget stimuli, and
            // correct plus commission responses.
            Analysis total = blocks.get(Group.T);
            int totalStimuli = pattern.size();
            int givenStimuli = total.getTarget() + total.getNontarget();
            int responses = (int) total.getCorrectResponse().getResponseCount() + (int) total.getCommissionTimes().getResponseCount();
            // Integer arithmetic truncates the percentage; for example, 599 of 600 stimuli gives
            // 59900/600 = 99%.
            String stats = 100*givenStimuli/totalStimuli+"% of stimuli administered, with "+responses+
                                " responses.<br>";
            msg.append("The test results have "+stats);
            // Type 1 is worded visual and type 0 auditory; any other type adds no phrase, so the
            // sentence begins with " was administered".
            if (test.getTestType() == 1) {
                msg.append("This visual T.O.V.A. test");
            } else if (test.getTestType() == 0) {
                msg.append("This auditory T.O.V.A. test");
            }
            msg.append(" was administered on ").append(fmtDate.format(test.getDate().getTime())).
                                   append(" at ").append(fmtAtTime.format(test.getDate().getTime()));
            if (test.getTester() != null && !test.getTester().isEmpty()) {
                msg.append(" by ").append(test.getTester());
            }
            msg.append(". ");
            if (givenStimuli == totalStimuli) {
                msg.append("The test was completed.");
            } else {
                msg.append("Only "+givenStimuli+" out of " + totalStimuli + " stimuli were administered.");
            }
            List<String> errorCounts = test.getErrors();
            // When switchVersion() is 8 or more, DUPLICATE_CAN_MESSAGE entries are skipped. The
            // heading is written just before the first error that is shown, so if every error is
            // skipped, no heading appears.
            boolean oldSwitch = test.switchVersion() < 8;
            if (!errorCounts.isEmpty()) {
                boolean headed = false;
                for(String error: errorCounts) {
                    if (!oldSwitch && error.startsWith("DUPLICATE_CAN_MESSAGE"))
                        continue;
                    if (!headed) {
                        msg.append("<br><br><b>Errors that occurred during the test:</b>");
                        headed = true;
                    }
                    msg.append("<br>\u2022 ").append(error);
                }
            }
        }
        // Display
        add(new JLabel(msg.toString()), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        JButton b = new JButton(new DisposeAction(this, "OK"));
        buttons.add(b);
        // Makes OK the default button, so Enter closes the dialog.
        getRootPane().setDefaultButton(b);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
