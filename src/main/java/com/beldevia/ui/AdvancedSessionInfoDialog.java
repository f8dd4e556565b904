/*
 * Shows a dialog that edits a test's "calibrationTimes" property as one comma-separated text
 * field, read through the presentation model's buffered model. The nested formatter converts
 * between that text and a list of integers holding each value times 1000, and the constructor
 * builds, packs, centers and shows the dialog.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.beldevia.data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class AdvancedSessionInfoDialog extends TDialog {
	class CalibrationFormatter extends JFormattedTextField.AbstractFormatter {
		public Object stringToValue(String text) throws ParseException {
			List<Integer> c = new ArrayList<Integer>();
			int i = 0;
			int end = text.indexOf(", ", i);
			// Parses each piece before ", "; for "1.5, 2", i=0 and end=3 add 1500, then i=5 and
			// end=-1 end the loop.
			while (end > i) {
				try {
					c.add((int) Math
							.round(Double.parseDouble(text.substring(i, end)) * 1000));
				} catch (NumberFormatException e) {
					throw new ParseException(text, i);
				}
				i = end + 2;
				end = text.indexOf(", ", i);
			}
			// The last piece is always parsed, so empty text throws a ParseException.
			try {
				c.add((int) Math.round(Double.parseDouble(text.substring(i)) * 1000));
			} catch (NumberFormatException e) {
				throw new ParseException(text, i);
			}
			return c;
		}

		public String valueToString(Object value) throws ParseException {
			if (value == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (Object i : (List<?>) value) {
				// Each Integer is divided by 1000, so 1500 is shown as 1.5.
				sb.append((double) ((Integer) i) / 1000).append(", ");
			}
			// Drops the trailing ", "; an empty list gives "".
			if (sb.length() > 2) {
				sb.setLength(sb.length() - 2);
			}
			return sb.toString();
		}
	}

	public AdvancedSessionInfoDialog(Window parent, TestInfo test,
			PresentationModel<TestInfo> testModel) {
		super(parent, "Advanced Session Information", true);
		getRootPane()
				.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JPanel p = new JPanel();
		p.add(new JLabel("Calibration:"));
		JFormattedTextField ft = BasicComponentFactory.createFormattedTextField(
				testModel.getBufferedModel("calibrationTimes"), new CalibrationFormatter());
		Dimension d = ft.getPreferredSize();
		// Fixes the width to 160 but keeps the preferred height.
		d.width = 160;
		ft.setPreferredSize(d);
		p.add(ft);
		p.add(new JLabel("ms"));
		add(p);
		JPanel buttons = new JPanel();
		JButton b;
		buttons.add(b = new JButton(new DisposeAction(this, "Close")));
		getRootPane().setDefaultButton(b);
		buttons.add(getHelpButton());
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

}
