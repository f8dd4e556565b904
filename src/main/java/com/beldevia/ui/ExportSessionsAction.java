package com.beldevia.ui;

import com.beldevia.data.TestInfo;

import java.util.List;

/**
 * Opens an export frame for the selected sessions when performed.
 */
public class ExportSessionsAction extends MultiSelectionAction<TestInfo> {
	/**
	 * Create a new export sessions action with the given label to
	 * export sessions in the given selection.
	 *
	 * @param label
	 * @param selection
	 */
	public ExportSessionsAction(String label, Selection<TestInfo> selection) {
		super(label, selection);
	}

	@Override
	protected void perform(List<TestInfo> selections) {
		new ExportFrame(selections);
	}
}
