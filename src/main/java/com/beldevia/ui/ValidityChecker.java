package com.beldevia.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the ValidityLabels of one form. Their errors are kept quiet until the user tries to
 * accept the form: displayInvalidFields then shows every flagged error, and from then on each
 * label shows its error as soon as it is flagged.
 */
public class ValidityChecker {
	private final List<ValidityLabel> labels = new ArrayList<ValidityLabel>();
	private boolean displaying = false;

	void register(ValidityLabel label) {
		labels.add(label);
	}

	boolean isDisplaying() {
		return displaying;
	}

	/**
	 * Shows the errors of all flagged fields and moves the focus to the first of them.
	 * @return true if any field is flagged, so the form must not be accepted
	 */
	public boolean displayInvalidFields() {
		displaying = true;
		ValidityLabel first = null;
		for (ValidityLabel label : labels) {
			label.showState();
			if (first == null && label.getError() != null)
				first = label;
		}
		if (first != null && first.getLabelFor() != null)
			first.getLabelFor().requestFocusInWindow();
		return first != null;
	}
}
