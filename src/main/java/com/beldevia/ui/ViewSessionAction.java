package com.beldevia.ui;

import com.beldevia.data.TestInfo;

/**
 * Opens a report window for the one selected session when the action is performed.
 */
public class ViewSessionAction extends SingleSelectionAction<TestInfo> {
	public ViewSessionAction(String label, Selection<TestInfo> selection) {
		super(label, selection);
	}

	protected void perform(TestInfo session) {
		new ViewReportFrame(session);
	}
}
