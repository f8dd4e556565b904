package com.beldevia.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The caption of one form field. It registers with its form's ValidityChecker and carries the
 * field's current error, if any; once the checker displays errors, a flagged label shows its
 * message in red below the caption.
 */
public class ValidityLabel extends JLabel {
	private final ValidityChecker checker;
	private final String caption;
	private String error = null;

	public ValidityLabel(ValidityChecker checker, String caption, JComponent field) {
		super(caption);
		this.checker = checker;
		this.caption = caption;
		setLabelFor(field);
		checker.register(this);
	}

	public void flagError(String msg) {
		error = msg;
		showState();
	}

	public void clearError() {
		error = null;
		showState();
	}

	/** The message of the flagged error, or null when the field is valid. */
	public String getError() {
		return error;
	}

	void showState() {
		if (error != null && checker.isDisplaying()) {
			setText("<html><body style='width:150px'>" + escape(caption)
					+ "<br><font color=red>" + escape(error) + "</font></body></html>");
			setToolTipText(error);
		} else {
			setText(caption);
			setToolTipText(null);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
