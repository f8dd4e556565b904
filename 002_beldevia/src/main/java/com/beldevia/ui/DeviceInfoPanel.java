/*
 * Reads report type, serial number, remaining credits, device versions and error status from the
 * USB device, and adds each one as a labelled row through the inherited info method. run is the
 * USBDCommand that the base panel queues when it refreshes.
 */
package com.beldevia.ui;

import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDStatus;

import java.io.IOException;

public class DeviceInfoPanel extends DeviceDataPanel {
	public DeviceInfoPanel(int anticipatedRows) {
		super(anticipatedRows);
	}

	@Override
	public void run(USBD usbd) throws USBDException, IOException {
		// Only a failure reading the report type is tolerated and shown as "unknown"; failures in
		// the later reads propagate to the caller.
		try {
			info("Report type:", USBDCommands.user.run(usbd));
		}
		catch (USBDException e) {
			info("Report type:", "unknown");
		}
		info("Serial number:", USBDCommands.serial.run(usbd));
		// The device is marked detected once the serial number has been read.
		setDetected();
		info("Credits remaining:", USBDCommands.credit.run(usbd));
		String v = "Device version(s):";
		for (USBDCommands.DeviceVersion version : USBDCommands.versions.run(usbd)) {
			info(v, version);
			// Only the first version row carries the label; the later rows get an empty label so
			// they line up beneath it.
			v = "";
		}
		status(USBDStatus.request.run(usbd));
	}

	/**
	 * Adds one row per error and also returns the same lines as text, for example
	 * "Errors:E1\nE2\n" for two errors.
	 */
	protected String status(USBDStatus status) {
		StringBuilder lines = new StringBuilder();
		String l = "Errors:";
		for (USBDStatus.Error error : status.errors) {
			lines.append(l).append(error).append("\n");
			info(l, error);
			l = "";
		}
		return lines.toString();
	}
}
