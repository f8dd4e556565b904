/*
 * Stand-in for the FTDI D2XX Java driver wrapper (com.ftdichip.ftd2xx), which no registry serves.
 * It stands for a machine with no FTDI device attached: Service.listDevices() returns none, and no
 * native library is loaded. Only the members the program calls are here.
 */
package com.ftdichip.ftd2xx;

public class DeviceDescriptor {
  private final int vendorID;
  private final int productID;
  private final String productDescription;

  public DeviceDescriptor(int vendorID, int productID, String productDescription) {
    this.vendorID = vendorID;
    this.productID = productID;
    this.productDescription = productDescription;
  }

  public int getVendorID() {
    return vendorID;
  }

  public int getProductID() {
    return productID;
  }

  public String getProductDescription() {
    return productDescription;
  }
}
