/*
 * Shows a dialog with one formatted text field bound to the buffered calibrationTimes property of
 * the given presentation model, plus a Close button. The inner formatter converts between text of
 * comma-space separated decimals and a List of Integers scaled by 1000. Because the field uses the
 * buffered model, edits reach the bean only when that buffer is committed; this dialog commits
 * nothing itself.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.beldevia.data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

public class AdvancedSessionInfoDialog extends JDialog {
    /**
     * stringToValue and valueToString are inverses up to rounding: stored integers are the typed
     * decimals times 1000.
     */
    class CalibrationFormatter extends JFormattedTextField.AbstractFormatter {
        @Override
        public Object stringToValue(String text) throws ParseException {
            // Example: "1.5, 0.25" yields [1500, 250]; Math.round makes 0.0004 become 0.
            List<Integer> c = new ArrayList<Integer>();
            int i = 0;
            int end = text.indexOf(", ", i);
            // The loop needs end > i, so a separator right at position i stops it early and the
            // rest of the text then fails to parse below.
            while(end > i) {
                try {
                    c.add((int) Math.round(Double.parseDouble(text.substring(i, end)) * 1000));
                } catch (NumberFormatException e) {
                    throw new ParseException(text, i);
                }
                i = end + 2;
                end = text.indexOf(", ", i);
            }

            try {
                // The final element has no trailing separator; empty text fails here, so a blank
                // field raises ParseException with offset i.
                c.add((int) Math.round(Double.parseDouble(text.substring(i)) * 1000));
            } catch (NumberFormatException e) {
                throw new ParseException(text, i);
            }
            return c;
        }

        @Override
        public String valueToString(Object value) throws ParseException {
            if (value == null) return "";
            StringBuilder sb = new StringBuilder();
            for(Object i : (List<?>) value) {
                // [1500, 250] becomes "1.5, 0.25, " before the trim below.
                sb.append(((Integer)i)/1000.0).append(", ");
            }
            // Removes the trailing separator; an empty list gives "".
            if (sb.length() > 2) {
                sb.setLength(sb.length() - 2);
            }
            return sb.toString();
        }
    }

    /**
     * The constructor packs and shows the dialog itself, so creating it is enough to display it.
     */
    public AdvancedSessionInfoDialog(Frame parent, TestInfo test, PresentationModel<TestInfo> testModel) {
        super(parent, "Advanced Session Information");
        this.getRootPane().setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        LabelledPanel lp = new LabelledPanel();
        lp.add("Calibration:", BasicComponentFactory.createFormattedTextField(testModel.getBufferedModel("calibrationTimes"), new CalibrationFormatter()));
        add(lp);

        JPanel buttons = new JPanel();
        buttons.add(new JButton(new DisposeAction(this, "Close")));
        add(buttons, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
