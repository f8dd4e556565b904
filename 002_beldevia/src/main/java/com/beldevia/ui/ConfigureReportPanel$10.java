/*
 * A named Swing action that, when fired, calls triggerCommit on the object from
 * ConfigureReportPanel.access$4, passes the pages from access$3 to the target ReportPanel, then
 * refreshes that panel.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ConfigureReportPanel$10 extends AbstractAction {
    final ConfigureReportPanel owner;
    private final ReportPanel reportPanel;

    ConfigureReportPanel$10(final ConfigureReportPanel panel, String name, ReportPanel targetPanel) {
		super(name);
        owner = panel;
		reportPanel = targetPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    ConfigureReportPanel.access$4(owner).triggerCommit();
	    reportPanel.setPages(ConfigureReportPanel.access$3(owner));
	    reportPanel.refresh();
	}
}
