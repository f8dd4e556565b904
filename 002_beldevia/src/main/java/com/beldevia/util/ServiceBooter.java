/*
 * Carries out each PTE boot step by sending a named command to the T.O.V.A. service through
 * ServiceConnectDialog, with parent as the owner for the action commands. The status queries each
 * send PREPARED and read the service's raw reply against the interface's constants.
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
    return ServiceConnectDialog.send(parent, "PREPARE",
            "Preparing the system to boot to the PTE...",
            "The T.O.V.A. service failed to prepare this system for the PTE.");
  }

  public boolean cleanUp() {
    return ServiceConnectDialog.send(parent, "CLEANUP",
            "Restoring normal boot configuration...",
            "The T.O.V.A. service failed to clean up PTE booting changes.");
  }

  /**
   * The reply is read against the configured boot method: automatic booting counts as prepared
   * only on TRUE, a boot menu only on FALSE, and any other method is treated as prepared whatever
   * the reply.
   */
  public boolean isPrepared() {
    ServiceConnectDialog dialog = new ServiceConnectDialog(null,
            "PREPARED", "Checking PTE boot status...", true);
    
    String response = dialog.getResponse();
    switch (SystemPrefs.get().getBootMethod()) {
    case AUTOMATIC:
      return response.equals(PTEBooter.PREPARED);
    case BOOT_MENU:
      return response.equals(PTEBooter.NOT_PREPARED);
    default:
      return true;
    }
  }

  /**
   * Only a PERMANENTLY reply counts, whatever boot method is set.
   */
  public boolean isPermanent() {
    ServiceConnectDialog dialog = new ServiceConnectDialog(null,
           "PREPARED", "Checking PTE boot status...", true);
    String response = dialog.getResponse();
    return response.equals(PTEBooter.PERMANENT_BOOT_MENU);
  }

  /**
   * Returns the unparsed reply so callers can compare it with the interface constants themselves.
   */
  public String getPreparedState() {
    ServiceConnectDialog dialog = new ServiceConnectDialog(null,
        "PREPARED", "Checking PTE boot status...", true);
    return dialog.getResponse();
  }

  /**
   * Unlike the other actions, the result of send is not passed back to the caller.
   */
  public void reboot() {
    ServiceConnectDialog.send(parent, "REBOOT",
            "Rebooting to the PTE...",
            "The service failed to reboot this system. You should reboot this system yourself.");
  }

  public boolean setupBootMenu() {
      return ServiceConnectDialog.send(parent, "BOOTMENU",
            "Setting up the permanent boot menu...",
            "The service failed to configure a permanent boot menu for the PTE.");
  }

}
