package com.beldevia.ui;

import javax.swing.JPanel;

/**
 * Base of the import window's tabs. Each tab takes the next index as it is built, so tabs must be
 * built in the order they are added; reset starts the count again for a new window.
 */
public abstract class ImportTab extends JPanel {

	private static int nextTabIndex = 0;

	private final int tabIndex;

	protected ImportTab() {
		tabIndex = nextTabIndex++;
	}

	public static void reset() {
		nextTabIndex = 0;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public abstract String getTabCaption();

	/** The number of items in this tab that still need the user. */
	public abstract int getIssueCount();

	/** True when nothing in this tab needs the user. */
	public abstract boolean isEmpty();

	/** Called once the import window has been packed. */
	public void postPack() {
	}
}
