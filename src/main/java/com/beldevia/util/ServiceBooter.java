/*
 * Implements PTEBooter by sending text commands to the T.O.V.A. service through
 * ServiceConnectDialog. The action methods return the success of ServiceConnectDialog.send and
 * pass it a failure message for the user. The status methods issue PREPARED and compare the
 * service's reply with PTEBooter constants.
 */
package com.beldevia.util;

import com.beldevia.data.SystemPrefs;
import com.beldevia.ui.ServiceConnectDialog;

import java.awt.Window;

public class ServiceBooter implements PTEBooter {

	private final Window parent;

	public ServiceBooter(Window parent) {
		this.parent = parent;
	}

	public boolean prepare() {
		return ServiceConnectDialog.send(parent, "PREPARE", "Preparing the system to boot to the PTE...",
				"The T.O.V.A. service failed to prepare this system for the PTE.");
	}

	public boolean cleanUp() {
		return ServiceConnectDialog.send(parent, "CLEANUP", "Restoring normal boot configuration...",
				"The T.O.V.A. service failed to clean up PTE booting changes.");
	}

	public boolean isPrepared() {
		String response = new ServiceConnectDialog(null, "PREPARED", "Checking PTE boot status...", 0, true).getResponse();
		// The same reply is judged by boot method. AUTOMATIC is ready only when the reply is
		// PREPARED, BOOT_MENU only when it is NOT_PREPARED, and any other method counts as
		// prepared without regard to the reply.
		switch(SystemPrefs.get().getBootMethod()) {
			case AUTOMATIC:
				return response.equals(PTEBooter.PREPARED);
			case BOOT_MENU:
				return response.equals(PTEBooter.NOT_PREPARED);
			default: // we don't care
				return true;
		}
	}

	public boolean isPermanent() {
		// Each call queries the service again; nothing is cached between isPermanent and
		// isPrepared.
		String response = new ServiceConnectDialog(null, "PREPARED", "Checking PTE boot status...", 0, true).getResponse();
		return response.equals(PTEBooter.PERMANENT_BOOT_MENU);
	}

	public String getPreparedState(boolean isStartup) {
		// At startup the query gets five retries, while other calls make a single attempt.
		int retries = isStartup ? 5 : 0;
		return new ServiceConnectDialog(null, "PREPARED", "Checking PTE boot status...", retries, true).getResponse();
	}

	public void reboot() {
		// The send result is discarded, so the caller gets no sign of failure.
		ServiceConnectDialog.send(parent, "REBOOT", "Rebooting to the PTE...",
				"The service failed to reboot this system. You should reboot this system yourself.");
	}

	public boolean setupBootMenu() {
		return ServiceConnectDialog.send(parent, "BOOTMENU", "Setting up the permanent boot menu...",
				"The service failed to configure a permanent boot menu for the PTE.");
	}

}
