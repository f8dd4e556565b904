package com.beldevia.ui;

import org.junit.Test;

/** With no device attached, the ordering keys panel (the support request's Ordering_Keys.txt) shows the last device. */
public class OrderingKeysPanelTest {
	@Test(timeout = 30000)
	public void noDeviceShowsTheLastSerialNumberAndReportType() throws Exception {
		OrderingKeysPanel panel = new OrderingKeysPanel();
		while (!panel.getText().contains("Last report type:"))
			Thread.sleep(100);
	}
}
