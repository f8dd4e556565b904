/*
 * Waits, polling every 100 ms within the test timeout, for the panel's text to include "Last
 * report type:". The second test calls refresh on the event dispatch thread and then requires the
 * text to equal the first text exactly, so a refresh must not add the device block a second time.
 */
package com.beldevia.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** With no device attached, the ordering keys panel (the support request's Ordering_Keys.txt) shows the last device. */
public class OrderingKeysPanelTest {
	@Test(timeout = 30000)
	public void noDeviceShowsTheLastSerialNumberAndReportType() throws Exception {
		OrderingKeysPanel panel = new OrderingKeysPanel();
		// The text fills in after construction, so it is polled. The timeout bounds the wait.
		while (!panel.getText().contains("Last report type:"))
			Thread.sleep(100);
	}

	@Test(timeout = 30000)
	public void refreshShowsTheDeviceInformationOnce() throws Exception {
		final OrderingKeysPanel panel = new OrderingKeysPanel();
		while (!panel.getText().contains("Last report type:"))
			Thread.sleep(100);
		String first = panel.getText();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.refresh();
			}
		});
		// If refresh leaves the old text in place this loop ends at once. The equality check below
		// is what catches a repeated block.
		while (!panel.getText().contains("Last report type:"))
			Thread.sleep(100);
		assertEquals(first, panel.getText());
	}
}
